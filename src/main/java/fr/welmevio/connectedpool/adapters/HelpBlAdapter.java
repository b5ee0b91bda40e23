/*
 * Builds a list that shows a fixed number of numbered instruction rows for one manufacturer type,
 * followed by one row per product whose manufacturer type matches that type. The constructor sets
 * how many instruction rows come first. notifyDataSetChanged rebuilds the filtered products from
 * the shared list. getView maps each position either to an instruction row or to a product row,
 * offset by that count. The filtered list starts empty, so only instruction rows appear until
 * notifyDataSetChanged is first called, and clicking a product row passes that product back to the
 * owning activity.
 */
package fr.welmevio.connectedpool.adapters;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;

/**
 * No items are passed to the superclass; every row comes from the overridden getCount and getView.
 */
public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle> > {
    private HelpBlActivity mContext;
    /**
     * Held by reference, so products the caller adds to this list show up on the next
     * notifyDataSetChanged.
     */
    private ArrayList<Product> products;
    /**
     * A product at index i here is drawn at list position typeTutoSize + i.
     */
    private ArrayList<Product> filteredProducts;
    private int typeFilter;

    /**
     * Number of instruction rows before the products: 3 for type 6, 4 for type 148, and 2 for any
     * other type.
     */
    private int typeTutoSize;
    private String typeLabel;

    public HelpBlAdapter(HelpBlActivity context, int resource, ArrayList<Product> products, int _typeFilter) {
        super(context, resource);
        mContext = context;

        this.products = products;
        filteredProducts = new ArrayList<>();

        typeFilter = _typeFilter;

        // Déterminer la taille de typeTutoSize selon le type d'appareil
        switch (typeFilter){
            case 6:
                typeTutoSize = 3;
                break;
            case 148:
                typeTutoSize = 4;
                break;
            default:
                typeTutoSize = 2;
                break;
        }

        // Libellé selon le type d'appareil
        typeLabel = WFBLUtils.DonneLibelleManufacturerType(typeFilter);
    }

    @Override
    public int getCount() {
        // Example: with type 148 and two matching products, the list has 4 + 2 = 6 rows.
        return typeTutoSize + filteredProducts.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first keeps repeated calls from adding the same product twice.
        filteredProducts.clear();

        for (Product product : products) {
            // Every product in the list must have non-null manufacturerData, or this line throws.
            if(product.manufacturerData.getType() == typeFilter) {
                filteredProducts.add(product);
            }
        }

        // Called after filtering so that the refreshed list reads the new getCount.
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView,@NonNull ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = mContext.getLayoutInflater();
        View rowView;

        if (position < typeTutoSize){
            rowView = inflater.inflate(R.layout.help_listitem, parent, false);

            TextView titleTextView = rowView.findViewById(R.id.titleTextView);
            TextView numberTextView = rowView.findViewById(R.id.numberTextView);
            TextView didacTextView = rowView.findViewById(R.id.didacTextView);
            ImageView didacImageView = rowView.findViewById(R.id.didacImageView);

            titleTextView.setVisibility(View.GONE);

            // Resets style and colour to plain black, because step 4 for type 148 sets bold text
            // and another colour.
            didacTextView.setTypeface(null, Typeface.NORMAL);
            didacTextView.setTextColor(ContextCompat.getColor(mContext,R.color.blackcolor));


            switch (position){
                case 0:
                    numberTextView.setText(String.valueOf(position + 1) + ".");
                    didacImageView.setBackgroundResource(R.drawable.settings_bluetooth);

                    didacTextView.setText(R.string.waterairGatewayGuide1);
                    break;
                case 1:
                    numberTextView.setText(String.valueOf(position + 1) + ".");
                    // Only the first step shows an image, so each later step clears the
                    // background.
                    didacImageView.setBackgroundResource(0);

                    if (typeFilter == 6){
                        didacTextView.setText(R.string.waterairGatewayGuide2);
                    }else{
                        // Every type other than 6 and 148 gets controllerGuide2 as its second
                        // step.
                        if (typeFilter == 148){
                            didacTextView.setText(R.string.unscrewTheCoverOfTheConnectedAnalyzer);
                        }else{
                            didacTextView.setText(R.string.controllerGuide2);
                        }
                    }
                    break;
                case 2:
                    numberTextView.setText(String.valueOf(position + 1) + ".");
                    didacImageView.setBackgroundResource(0);

                    // Position 2 is only reached for types 6 and 148, because other types have
                    // just two instruction rows.
                    if (typeFilter == 6){
                        didacTextView.setText(R.string.waterairGatewayGuide3);
                    }else{
                        if (typeFilter == 148){
                            didacTextView.setText(R.string.extractTheBatteriesHolder);
                        }
                    }
                    break;
                case 3:
                    numberTextView.setText(String.valueOf(position + 1) + ".");
                    didacImageView.setBackgroundResource(0);
                    // Position 3 is only reached for type 148, the only type with four instruction
                    // rows.
                    if (typeFilter == 148){
                        didacTextView.setText(R.string.installTheFourBatteriesRespectingThePlusAndMinusSigns);
                        didacTextView.setTypeface(null, Typeface.BOLD);
                        didacTextView.setTextColor(ContextCompat.getColor(mContext,R.color.primary_dark));
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            rowView = inflater.inflate(R.layout.help_listitem_bl, parent, false);

            // Title
            final TextView titleTextView = rowView.findViewById(R.id.titleTextView);
            final TextView nameTextView = rowView.findViewById(R.id.nameTextView);
            final ImageView rssiImageView = rowView.findViewById(R.id.rssiImageView);
            final View container = rowView.findViewById(R.id.container);

            // The first product position carries the section title; types other than 6, 148 and
            // 151 keep the layout's own title text.
            if (position == typeTutoSize) {
                switch (typeFilter){
                    case 6:
                        titleTextView.setText(mContext.getString(R.string.selectTheWaterairBox));
                        break;
                    case 148:
                        titleTextView.setText(mContext.getString(R.string.selectTheConnectedAnalyzer));
                        break;
                    case 151:
                        titleTextView.setText(mContext.getString(R.string.selectTheMPC));
                        break;
                    default:
                        break;
                }
                titleTextView.setVisibility(View.VISIBLE);
            }
            else {
                titleTextView.setVisibility(View.GONE);
            }

            // Given getCount, this holds for every position the list asks for; otherwise the row
            // is returned without a name, icon or click handler.
            if (position - typeTutoSize < filteredProducts.size()) {
                final Product product = filteredProducts.get(position- typeTutoSize);
                // Set text color
                int color = ContextCompat.getColor(mContext, R.color.blackcolor);
                nameTextView.setText(product.generalData.getName());
                nameTextView.setTextColor(color);

                // When DataManager has a cached device for this product, its name replaces the
                // product's own name.
                if (DataManager.getInstance().getDeviceCache(product) != null) {
                    nameTextView.setText( DataManager.getInstance().getDeviceCache(product).generalData.getName());
                }

                // Set RSSI icon
                String rssiIconName = String.format(Locale.FRANCE, "rssi%d", product.generalData.getRssi());
                // The drawable is looked up by name at run time, so each RSSI value needs a
                // matching drawable; for example, RSSI 3 gives "rssi3".
                int resID = mContext.getResources().getIdentifier(rssiIconName , "drawable", mContext.getPackageName());
                rssiImageView.setImageDrawable(ContextCompat.getDrawable(mContext, resID));

                // Connection event
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The product is captured when the row is built, so a click reports the
                        // product that row was built for, even if the list is filtered again
                        // later.
                        mContext.handleListClick(product);
                    }
                });
            }
        }

        return rowView;
    }

}
