/*
 * Shows special-topic cover images from a list of SpecialBean.DataBean.ListBean, one
 * item_special_class view per entry, and forwards taps to ItemOnClickListener as a bare position.
 * The list is held by reference and replaced wholesale through updateData, which redraws every
 * row. Glide loads each icon with one RequestOptions that is built on the first bind and reused
 * for every later bind.
 */
package com.velrevex.iexuetang.hd.xxwkt.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.SpecialBean;

import java.util.List;

public class CommonSpecialAdapter extends RecyclerView.Adapter<CommonSpecialAdapter.ViewHolder>{

    private LayoutInflater layoutInflater;
    Context context;
    private List<SpecialBean.DataBean.ListBean> dataList ;
    public CommonSpecialAdapter(Context context,List<SpecialBean.DataBean.ListBean> dataList) {
        // The caller's list is kept, not copied, so the caller's later edits appear only after a
        // notify call such as updateData.
        this.dataList = dataList;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }
    /**
     * 更新数据
     *
     * @param dataList
     */
    public void updateData(List<SpecialBean.DataBean.ListBean> dataList) {
        this.dataList = dataList;
        // Every row is redrawn, since no per-item change is worked out.
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_special_class, parent, false);
        return new ViewHolder(view);
    }
    private RequestOptions requestOptions;
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (requestOptions == null) {
            //设置占位图
            requestOptions = new RequestOptions();
            // RGB_565 takes 2 bytes per pixel instead of 4, so a 200x200 cover decodes to 80,000
            // bytes rather than 160,000.
            requestOptions.placeholder(R.drawable.jiazai_ico)//占位
                    .error(R.drawable.shibai_ico)//失败
                    .format(DecodeFormat.PREFER_RGB_565)//默认ARGB_8888
                    .encodeFormat(Bitmap.CompressFormat.JPEG);//设置图片格式,png会比较大,如果要最小,用jpg比较好
        }try{
            Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(dataList.get(position).getIcon())
                    .into(holder.img_special);
        }
        catch (Exception e){

        }
        //事件的监听
        if (itemOnClickListener != null) {
            //设置单击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured when this row was bound.
                    itemOnClickListener.onItemClick(position);
                }

            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list, not a particular entry.
        return position;
    }

    @Override
    public int getItemCount() {
        // dataList must not be null, here and in updateData.
        return dataList.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder  {
        private ImageView img_special;
        ViewHolder(View itemView) {
            super(itemView);
            img_special = itemView.findViewById(R.id.img_special);
        }

    }
    /**
     * Rows bound before this call get no click handler, so set the listener before data is shown.
     */
    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }
    public ItemOnClickListener itemOnClickListener;
    public interface ItemOnClickListener {
        void onItemClick(int position);
    }
}
