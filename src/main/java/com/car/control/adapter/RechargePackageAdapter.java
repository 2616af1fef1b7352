/*
 * Lists recharge packages in a RecyclerView, one row each with a name, a price followed by a unit
 * string, and a buy button. The adapter keeps its own list, refilled by setPackages, which copies
 * the given entries and refreshes every row. Each bound buy button carries its row position as a
 * tag and shares the adapter as its click handler. onClick reads that tag back to look up the
 * package and hand it to the item listener.
 */
package com.car.control.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.car.control.R;
import com.car.entity.PackageEntity;

import java.util.ArrayList;
import java.util.List;

public class RechargePackageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Owned list, created in the constructor; setPackages copies into it, so later edits to the
     * caller's list do not show here.
     */
    private List<PackageEntity> packages = null;
    private LayoutInflater inflater = null;
    private Context context = null;
    private OnItemClickListener<PackageEntity> itemClickListener = null;

    public RechargePackageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        packages = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The second argument receives the view type and is not used, since every row uses the same
     * layout; attaching is left to the RecyclerView.
     */
    public MyHolder inflateViewHolder(ViewGroup viewGroup, int position) {
        View rootView = inflater.inflate(R.layout.recharge_package_item_layout, viewGroup, false);
        return new MyHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MyHolder) holder, position);
    }

    public void bindItem(MyHolder holder, int position) {
        PackageEntity entity = packages.get(position);

        // A null or empty name shows blank, so a recycled row does not keep the previous package's
        // name.
        if(!TextUtils.isEmpty(entity.getGoodsName())) {
            holder.nameText.setText(entity.getGoodsName());
        } else {
            holder.nameText.setText("");
        }

        // The price is joined to the unit_1 string, e.g. price 30 gives "30" followed by that
        // unit.
        String strMoney = entity.getGoodsPrice() + context.getString(R.string.unit_1);
        holder.moneyText.setText(strMoney);

        // Stores the position at bind time for onClick to read back; the listener is set again on
        // each bind.
        holder.buyButton.setTag(Integer.valueOf(position));
        holder.buyButton.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tv_package_buy:
                if(itemClickListener != null) {
                    // Unboxes the Integer tag set in bindItem.
                    int position = (int) v.getTag();
                    PackageEntity entity = packages.get(position);
                    itemClickListener.onItemClick(position, entity);
                }
                break;
            default:
                break;
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        TextView nameText = null;
        TextView moneyText = null;
        TextView buyButton = null;

        public MyHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_package_name);
            moneyText = (TextView) itemView.findViewById(R.id.tv_package_money);
            buyButton = (TextView) itemView.findViewById(R.id.tv_package_buy);
        }
    }

    public void setPackages(List<PackageEntity> packages) {
        // Clearing first means a null argument leaves the list empty.
        this.packages.clear();
        if(packages != null) {
            this.packages.addAll(packages);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener<PackageEntity> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
