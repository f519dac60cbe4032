/*
 * Loads a country list from a raw JSON resource once, when the adapter is built, and shows one row
 * per country: a flag image, the name and the calling code with a "+" in front. The constructor
 * reads the whole resource into memory and turns each array element into a CountryInfo. getCount,
 * getItem and getView then index that list by position. Each row keeps its child views in a holder
 * stored in the row's tag, so the views are looked up only when a row is first inflated.
 */
package com.fenrebex.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrebex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CountryInfo> countries;

    /**
     * Caches a row's child views so a recycled row needs no findViewById calls.
     */
    static class CountryViewHolder {
        ImageView flag;
        TextView nameView;
        TextView codeView;
    }

    public CountryAdapter(Context context) {
        this.context = context;
        loadCountries();
    }

    private void loadCountries() {
        InputStream jsonStream = context.getResources().openRawResource(R.raw.countries);
        ByteArrayOutputStream jsonOutStream = new ByteArrayOutputStream();

        try {
            // read() returns one byte at a time and -1 at end of stream; the bytes are buffered so
            // the text is decoded once, as a whole.
            for (int b = jsonStream.read(); b != -1; b = jsonStream.read()) {
                jsonOutStream.write(b);
            }
            jsonStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonText = jsonOutStream.toString();
        if (jsonText == null) {
            return;
        }

        try {
            JSONArray jsonCountries = new JSONArray(jsonText);
            // The list is created only after the text parses as a JSON array, and it keeps the
            // resource's order, so array index equals row position.
            this.countries = new ArrayList<>();

            for (int i = 0; i < jsonCountries.length(); i++)  {
                JSONObject countryJson = jsonCountries.getJSONObject(i);
                CountryInfo country = new CountryInfo(countryJson);
                this.countries.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return this.countries.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryInfo country = getItem(position);

        CountryViewHolder holder;

        // A null convertView means no row can be reused; attachToRoot is false because the list
        // view adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_country, parent, false);
            holder = new CountryViewHolder();
            holder.flag = convertView.findViewById(R.id.flag_image_view);
            holder.nameView = convertView.findViewById(R.id.name_view);
            holder.codeView = convertView.findViewById(R.id.code_view);
            convertView.setTag(holder);
        } else {
            // A reused row carries the holder that was set on it when it was inflated.
            holder = (CountryViewHolder)convertView.getTag();
        }

        // The drawable name comes from the lower-cased code, so "US" gives "flag_us";
        // getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier("flag_" + country.getCode().toLowerCase(),
                                                         "drawable",
                                                         "com.example.fenrebex");
        holder.flag.setImageResource(resId);
        holder.nameView.setText(country.getName());
        // A calling code of "1" is shown as "+1".
        holder.codeView.setText("+" + country.getCallingCode());

        return convertView;
    }

    @Override
    public CountryInfo getItem(int position) {
        return this.countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }
}
