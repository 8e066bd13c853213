/*
 * Shows a list of bill and fine services as cards, each titled from the bill string array and
 * given an icon and description by its position, and opens a screen or web page for the tapped
 * row. Row 4 cycles its icon through four images with a repeating task posted on uiHandler, so
 * pause, stop, back and destroy all clear that handler's queue. Rows 1 to 4 open El_Inquiry
 * directly with a service key and action do; row 5 first asks for a provider in a popup menu. The
 * stored language is applied before the layout is created and again after each resume.
 */
package ir.evbezo.yesoot;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

public class PayBill_Activity extends ListActivity {
    /**
     * Shared by every icon-cycling task the adapter posts and by the lifecycle methods that clear
     * it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Rows ignore the layout passed to the superclass and inflate list_item2 instead; the row
     * count still comes from the array given to the constructor.
     */
    private class BillListAdapter extends ArrayAdapter<String> {
        public BillListAdapter(Context context, int layout, int textViewResourceId, String[] objects ) {
            super(context,layout,textViewResourceId,objects);
        }
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            //inflate the row layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so a row scrolled away and back is rebuilt
            // and its per-position setup below runs again.
            View newView = inflater.inflate(R.layout.list_item2, parent, false);
            CardView cardView = newView.findViewById(R.id.list_item2_CardView);
            //Set ripple effect
            cardView.setBackgroundResource(R.drawable.ripple);
            //Title of this row
            String billType =  getResources().getStringArray(R.array.bill)[pos];
            TextView t1 = newView.findViewById(R.id.list_item2_TextView1);
            TextView t2 = newView.findViewById(R.id.list_item2_TextView2);
            // Position 0 gets its own description plus a second line about paying the bill;
            // positions 1 to 10 share bill_type2_des.
            if (pos==0){
                Glide.with(PayBill_Activity.this).load(R.drawable.cmd_barcode_scan).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(MessageFormat.format("{0}\n{1}", getResources().getString(R.string.bill_type1_des), getResources().getString(R.string.paying_the_bill)));
            }else if (pos==1){
                Glide.with(PayBill_Activity.this).load(R.drawable.ic6).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(R.string.bill_type2_des);
            }else if (pos==2){
                Glide.with(PayBill_Activity.this).load(R.drawable.ic2).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(R.string.bill_type2_des);
            }else if (pos==3){
                Glide.with(PayBill_Activity.this).load(R.drawable.ic3).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(R.string.bill_type2_des);
            }else if (pos==4){
                // The task shows the image at currentindex, advances, wraps after the last and
                // reposts itself, e.g. indexes 0,1,2,3,0 with a change every 800 ms, a full cycle
                // every 3.2 seconds. Each call for position 4 posts its own looping task for its
                // own row view, and all of them stop only when the handler's queue is cleared.
                final int[] mImageIds = new int[]{R.drawable.ic7,R.drawable.ic5,R.drawable.ic1,R.drawable.ic4};
                Runnable r = new Runnable() {
                    int currentindex = 0;
                    @Override
                    public void run() {
                        Glide.with(PayBill_Activity.this).load(mImageIds[currentindex]).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                        //increase index
                        currentindex++;
                        if (currentindex > (mImageIds.length - 1)) {
                            currentindex = 0;
                        }
                        uiHandler.postDelayed(this, 800);//call function again after 800ms
                    }
                };
                //run the function for the first time after 800ms
                uiHandler.postDelayed(r, 800);

                t2.setText(R.string.bill_type2_des);
            }else if (pos==5){
                Glide.with(PayBill_Activity.this).load(R.drawable.ic8).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(R.string.bill_type2_des);
                // onCreate still has a click case for position 5; only the card inside this row is
                // set GONE.
                cardView.setVisibility(View.GONE);//hide the layout
            }else if (pos==6 || pos==7 || pos==8 || pos==9 || pos==10){
                Glide.with(PayBill_Activity.this).load(R.drawable.ic9).into((AppCompatImageView) newView.findViewById(R.id.list_item2_imageView));
                t2.setText(R.string.bill_type2_des);
            }
            t1.setText(billType);
            return newView;//return the newView to be shown in the listView
        }
    }
    /**
     * Builds a Locale from the stored language code (default fa), makes it the default and writes
     * it into the resource configuration. Exceptions in that step are ignored, but the window's
     * layout direction is still set to follow the locale.
     */
    private void applyLocale (){
        SharedPreferences sp = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(sp.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {}
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    }
    @Override
    public void onBackPressed () {
        // Removes every pending task and message on uiHandler, which stops the row 4 icon loop
        // before the activity leaves.
        uiHandler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Cleared again here for exits that do not pass through onBackPressed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the layout and the bill array loaded below use the
        // stored language.
        applyLocale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        //Set the saved bills button
        Button btn = findViewById(R.id.inquiry_repeatButton);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PayBill_Activity.this, Saved_Bills_Activity.class));
            }
        });
        //Use a custom adapter for the bill rows
        ListAdapter listAdapter = new BillListAdapter(PayBill_Activity.this, R.layout.list_layout,
                R.id.list_item2_TextView1, getResources().getStringArray(R.array.bill));
        setListAdapter(listAdapter);
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the bill string array; a position with no case
                // does nothing.
                switch(position){
                    case 0:{
                        startActivity(new Intent(PayBill_Activity.this, BillID_Activity.class));
                    } break;
                    case 1:{
                        startActivity(new Intent(PayBill_Activity.this, El_Inquiry.class).putExtra("key", "el")
                                .putExtra("action", "do"));
                    } break;
                    case 2:{
                        startActivity(new Intent(PayBill_Activity.this, El_Inquiry.class).putExtra("key", "wa")
                                .putExtra("action", "do"));
                    } break;
                    case 3:{
                        startActivity(new Intent(PayBill_Activity.this, El_Inquiry.class).putExtra("key", "ga")
                                .putExtra("action", "do"));
                    } break;
                    case 4:{
                        startActivity(new Intent(PayBill_Activity.this, El_Inquiry.class).putExtra("key", "te")
                                .putExtra("action", "do"));
                    } break;
                    case 5:{
                        /*Show the drop down menu anchored to the sixth row*/
                        PopupMenu popup = new PopupMenu(PayBill_Activity.this, view);
                        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Any item id other than wu2, wu3 or wu4 opens the inquiry with
                                // wu1.
                                String provider = "wu1";
                                switch (item.getItemId()) {
                                    case R.id.wu2:{
                                        provider = "wu2";
                                    }break;
                                    case R.id.wu3:{
                                        provider = "wu3";
                                    }break;
                                    case R.id.wu4:{
                                        provider = "wu4";
                                    }
                                }
                                startActivity(new Intent(PayBill_Activity.this, El_Inquiry.class)
                                        .putExtra("key", provider)
                                        .putExtra("action", "do"));//show inquiry layout
                                return true;
                            }
                        });
                        popup.show();
                    } break;
                    // Positions 6 to 10 open fixed web pages with ACTION_VIEW; startActivity
                    // throws if no installed app can handle the address.
                    case 6:{
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://service.rahvar120.ir/page/infractions-police")));
                    } break;
                    case 7:{
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://service.rahvar120.ir/page/negativePoint-police")));
                    } break;
                    case 8:{
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://service.rahvar120.ir/page/accidents-police")));
                    } break;
                    case 9:{
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://nobatdehi.epolice.ir/")));
                    } break;
                    case 10:{
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("https://service.rahvar120.ir/page/accidents-police")));
                    } break;
                }
            }
        });
    }
    @Override
    protected void onStop() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // After this clears the handler the icon loop stays stopped on return until row 4 is bound
        // again, because no lifecycle method reposts it.
        uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after super.onPostResume; it updates the configuration and layout direction but
        // does not rebuild views already inflated.
        applyLocale();
    }
}
