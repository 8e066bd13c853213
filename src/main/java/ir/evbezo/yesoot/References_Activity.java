/*
 * Builds a static about screen. It applies the saved language, loads the logo and app name, then
 * wires four link icons and three buttons. Each one only fires an ACTION_VIEW intent with a fixed
 * web address, so a browser or matching app handles it. Nothing here keeps state or waits for a
 * result.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.DrawableTypeRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Locale;
import java.util.Objects;

public class References_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences =getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The saved language ("fa" by default) is applied before setContentView so the layout
        // inflates with matching strings; any failure is ignored and the system locale stays.
        try {
            Locale myLocale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(myLocale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        catch (Exception ignored) { }
        setContentView(R.layout.show_text_layout);
        super.onCreate(savedInstanceState);
        Window w=getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The window follows the locale's direction, mirroring the layout for right-to-left
        // languages.
        w.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        ImageView imageView = findViewById(R.id.showtextlayoutImageView1);
        Glide.with(this).load(R.drawable.logo_no_background).into(imageView);
        TextView textView1 = findViewById(R.id.show_text_layoutTextView1);
        textView1.setText(R.string.app_name);

        // The light asset font is applied only to the second text view; the title keeps the
        // layout's font.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Light-FD.ttf");
        TextView textView2 = findViewById(R.id.showtxtlayout_tv2);
        textView2.setTypeface(tf);

        ImageView instagram_end_image = findViewById(R.id.showtxtlayout_Instagram);
        ImageView pinteres_end_image = findViewById(R.id.showtxtlayout_Pinterest);
        ImageView telegram_end_image = findViewById(R.id.showtxtlayout_Telegram);
        ImageView website_end_image = findViewById(R.id.showtxtlayout_Website);

        // glideRequest is reused as a variable only: each assignment is a fresh request for one
        // icon. Its disk cache strategy therefore has to be set again before every into call.
        // SOURCE keeps the source data in Glide's disk cache.
        DrawableTypeRequest<Integer> glideRequest = Glide.with(this).load(R.drawable.cmd_pinterest);
        glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        glideRequest.into(pinteres_end_image);
        glideRequest = Glide.with(this).load(R.drawable.cmd_instagram);
        glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        glideRequest.into(instagram_end_image);

        glideRequest = Glide.with(this).load(R.drawable.cmd_telegram);
        glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        glideRequest.into(telegram_end_image);
        glideRequest = Glide.with(this).load(R.drawable.cmd_web);
        glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        glideRequest.into(website_end_image);

        // Each icon builds its intent at click time from an address fixed in code, and passes no
        // extras.
        instagram_end_image.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://instagram.com/sample.app"));
            startActivity(openLink);
        });

        pinteres_end_image.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://pinterest.com/sample_app"));
            startActivity(openLink);
        });

        telegram_end_image.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://t.me/sample_app"));
            startActivity(openLink);
        });

        website_end_image.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.appvendor.example"));
            startActivity(openLink);
        });

        // The terms, privacy and payment buttons follow the same pattern. The last two are looked
        // up as plain View because only their click listener is used.
        Button termsButton = findViewById( R.id.show_text_layoutButton );
        termsButton.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://appvendor.example/1soot/1soot_terms.html"));
            startActivity(openLink);
        });

        final View privacyButton = findViewById( R.id.show_text_layoutButton2 );
        privacyButton.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://appvendor.example/1soot/privacy.html"));
            startActivity(openLink);
        });

        final View paymentTermButton = findViewById( R.id.show_text_layoutButton3 );
        paymentTermButton.setOnClickListener(v -> {
            Intent openLink = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://appvendor.example/1soot/payment_terms_info.html"));
            startActivity(openLink);
        });

    }
}
