/*
 * Shows the sign-in and sign-up screens as two swipeable tabs, after switching the app's resources
 * to the language saved in preferences. onCreate applies the locale, inflates the tab layout and
 * marks the window secure. It then links a ViewPager, fed by the inner adapter, to a TabLayout
 * that takes its tab titles from the adapter's getPageTitle. Pressing back opens MainActivity
 * before this activity closes.
 */
package ir.evbezo.yesoot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.Objects;

public class Account_Activity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    public void onBackPressed() {
        // MainActivity is started first, and super.onBackPressed then finishes this activity, so
        // back leads to a new MainActivity.
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Apply the saved app language before the layout is inflated
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // The fallback language code is fa. Any exception here is caught and ignored, which
            // leaves the current configuration in place.
            Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = this.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }catch (Exception ex){}

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        ViewPager tabPager = findViewById(R.id.vp);
        tabPager.setAdapter(new AuthPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tl);
        tabLayout.setupWithViewPager(tabPager);
    }

    /**
     * Pages are indexed 0 and 1, and getItem and getPageTitle must agree on that order. Any other
     * position yields null from both.
     */
    class AuthPagerAdapter extends FragmentPagerAdapter
    {
        public AuthPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title = null;
            if (position == 0)
            {
                title = getResources().getString(R.string.signin);
            }
            if (position == 1)
            {
                title = getResources().getString(R.string.signup);
            }
            return title;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            if (position == 0)
            {
                fragment = new LoginFragment();
            }

            if (position == 1)
            {
                fragment = new CreateAccountFragment();
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // Must match the two positions handled in getItem and getPageTitle.
            return 2;
        }
    }
}
