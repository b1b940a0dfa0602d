/*
 * Supplies the rows of the module menu list. Each row shows a module's title, plus a barcode icon
 * from the icon font for the xxbarcodexx entry only. Items are the ModuleData objects of the
 * constructor's list, looked up by position, and each item id is its position.
 */
package pelvara.com.adminapp_android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ModuleAdapter extends BaseAdapter {

        private ArrayList<ModuleData> mDataSource;
        private Context mContext;
        private LayoutInflater mInflater;
        private Typeface awesomefont;

        public ModuleAdapter(Context context, ArrayList<ModuleData> source){
            mContext = context;
            mDataSource = source;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Loaded once per adapter and reused for every row's icon.
            awesomefont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = mInflater.inflate(R.layout.list_item_module, parent, false);
            TextView title = row.findViewById(R.id.list_item_module_title);
            ModuleData data = mDataSource.get(position);
            title.setText(data.title);
            TextView barcodeIcon = row.findViewById(R.id.list_item_module_barcode);
            barcodeIcon.setTypeface(awesomefont);
            // Uses the same case-insensitive test as MainActivity, so the icon marks exactly the
            // entry that opens the scanner.
            if(data.link.equalsIgnoreCase("xxbarcodexx")) {
                barcodeIcon.setVisibility(View.VISIBLE);
            }
            else {
                barcodeIcon.setVisibility(View.GONE);
            }
            return row;
        }
}
