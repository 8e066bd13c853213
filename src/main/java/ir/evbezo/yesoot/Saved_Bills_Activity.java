/*
 * Lists up to 25 of the most recently saved bills from the local BILLDATA table as cards. Each
 * card shows an icon and a label chosen from the bill's type code, the bill id, and an optional
 * name. Tapping a card opens El_Inquiry with the type as key, action set to repeat and the bill
 * id, so the inquiry can be repeated without entering the bill again. A database failure closes
 * what was opened and shows cant_create_database in a snackbar.
 */
package ir.evbezo.yesoot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import java.util.Locale;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class Saved_Bills_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Applied before super.onCreate and setContentView so that resources resolve in the
            // saved language; on failure the current locale stays.
            Locale localeToSwitchTo = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
            Locale.setDefault(localeToSwitchTo);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = localeToSwitchTo;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception ignored) {

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_view);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        final LayoutInflater inflater = LayoutInflater.from(Saved_Bills_Activity.this);
        @SuppressWarnings("null")
        final ViewGroup nullParent = null;
        // This detached copy of the layout only serves as the parent when cards are inflated, so
        // each card gets layout parameters without being attached to it.
        final View v = inflater.inflate(R.layout.grid_view, nullParent);
        SnackbarHelper snackbarHelper = new SnackbarHelper();
        LinearLayout layout = findViewById(R.id.grid_view_LinearLayout);
        SQLiteDatabase DB = null;
        Cursor read = null;
        try {
            //data base setup
            DB = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
            //get information from DB
            read = DB.rawQuery("SELECT DISTINCT id, billid, type, keyword FROM BILLDATA ORDER BY id DESC LIMIT 25", null);
            //container the cards are added to
            final ViewGroup parent = (FlexboxLayout) findViewById(R.id.grid_viewFlexboxLayout);
            if (read.moveToFirst()) {
                do {
                    final View child = inflater.inflate(R.layout.card_imageview, (ViewGroup) v, false);
                    String type = read.getString(read.getColumnIndex("type"));
                    int iconId = 0;
                    // A card whose type is not recognised keeps the app name as its label and the
                    // logo as its icon.
                    String typeName = getResources().getString(R.string.app_name);
                    String billid = read.getString(read.getColumnIndex("billid"));
                    switch (type) {
                        case "el":
                            typeName = getResources().getString(R.string.type2);
                            iconId = R.drawable.ic6;
                            break;
                        case "te1":
                        case "te2":
                            // Phone bills are split by the operator that ServiceInfoHelper derives
                            // from the bill id. Two operator codes share one icon and label, and
                            // an unknown operator keeps the app name with the logo.
                            String operatorType = new ServiceInfoHelper().getOperatorType(billid);
                            switch (operatorType) {
                                case "hamrahe_aval":
                                    iconId = R.drawable.ic1;
                                    typeName = getResources().getString(R.string.type11);
                                    break;
                                case "rightel":
                                    iconId = R.drawable.ic5;
                                    typeName = getResources().getString(R.string.type12);
                                    break;
                                case "irancell":
                                case "tdlte":
                                    iconId = R.drawable.ic4;
                                    typeName = getResources().getString(R.string.type10);
                                    break;
                                case "fixed":
                                    iconId = R.drawable.ic7;
                                    typeName = getResources().getString(R.string.type4);
                                    break;
                                default:
                                    iconId = R.drawable.logo;
                                    break;
                            }
                            break;
                        case "wa":
                            iconId = R.drawable.ic2;
                            typeName = getResources().getString(R.string.type1);
                            break;
                        case "ga":
                            iconId = R.drawable.ic3;
                            typeName = getResources().getString(R.string.type3);
                            break;
                        case "wu1":
                        case "wu2":
                        case "wu3":
                        case "wu4":
                            iconId = R.drawable.ic8;
                            typeName = getResources().getString(R.string.type6);
                            break;
                        default:
                            iconId = R.drawable.logo;
                            break;
                    }
                    //icon
                    @SuppressWarnings("null")
                    final AppCompatImageView imageView = child.findViewById(R.id.card_imageview_IV1);
                    // iconId always holds a drawable here, because every branch above, including
                    // both defaults, assigns one.
                    Glide.with(this).load(iconId).into(imageView);
                    //type
                    final TextView t1 = child.findViewById(R.id.card_imageview_TV1);
                    t1.setText(typeName);
                    //account
                    final TextView t2 = child.findViewById(R.id.card_imageview_TV2);
                    t2.setText(billid);
                    //keyword(bill name)
                    String keyword = read.getString(read.getColumnIndex("keyword"));
                    final TextView t3 = child.findViewById(R.id.card_imageview_TV3);
                    // The name line is hidden when the keyword is null, empty or the text null.
                    if (keyword != null && !keyword.isEmpty() && !keyword.equals("null")) {
                        t3.setText(keyword);
                    } else {
                        t3.setVisibility(View.GONE);
                    }
                    //add view
                    parent.addView(child);
                    @SuppressWarnings("null")
                    final CardView CV = child.findViewById(R.id.card_imageview_CV);
                    CV.setBackgroundResource(R.drawable.ripple);
                    CV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // type and billid are captured per card, so each tap reopens the
                            // inquiry for its own row.
                            final Intent intent = new Intent(Saved_Bills_Activity.this, El_Inquiry.class);
                            intent.putExtra("key", type);
                            intent.putExtra("action", "repeat");
                            intent.putExtra("billid", billid);
                            startActivity(intent);
                        }
                    });
                } while (read.moveToNext());
            }
            read.close();
            DB.close();
        } catch (Exception ignored) {
            // Closes whatever was opened before the failure, since the normal close calls above
            // are skipped.
            if (read != null) read.close();
            if (DB != null) DB.close();
            snackbarHelper.showResourceMessage(R.string.cant_create_database, layout, this);
        }
    }
}
