/*
 * Shows the hot news list on the home page as fixed pages of six rows, with each row sized so that
 * six rows fill the layout below its title. The constructor wires up the list, the two buttons and
 * a presenter. It asks the presenter for cached news first and requests the network copy 1.5
 * seconds later, and both answers arrive through cache() or request(), which replace the whole
 * list. The adapter, the item click handler and nextPage all share mModelAll and mCurrentPage, and
 * turn a row position into a list index the same way.
 */
package com.valrodex.wukong.uihelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrodex.news.NewsDetailActivity;
import com.valrodex.news.model.News;
import com.valrodex.news.mvp.INewsListPresenter;
import com.valrodex.news.mvp.INewsListView;
import com.valrodex.news.mvp.NewsListPresenter;
import com.valrodex.news.utils.API;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.ImageLoader;
import com.valrodex.wukong.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HomepageMainNews implements View.OnClickListener, INewsListView{

    private MainActivity mActivity;
    public View mView;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private ListView mListView;
    private int mItemHeight;

    /**
     * Rows per page; both the row height and all the paging arithmetic depend on this value.
     */
    private final int numOfPage = 6;
    /**
     * Holds every loaded item, while the adapter only exposes the six-item window of the current
     * page.
     */
    private List<News> mModelAll = new ArrayList<News>();
    /**
     * Pages count from 1.
     */
    private int mCurrentPage = 1;

    private NewsAdapter mAdapter;

    private INewsListPresenter mINewsListPresenter;

    public HomepageMainNews(MainActivity activity, View view, float heightOfLayout, ImageLoader imageLoader){
        mActivity = activity;
        mView = view;
        // The title height is taken from the layout height and the rest is split evenly, e.g. a
        // 600px layout with a 60px title gives (600 - 60) / 6 = 90px rows; the int cast drops any
        // fraction.
        mItemHeight = (int) ((heightOfLayout - activity.getResources().getDimension(R.dimen.newslayout_title_height)) / numOfPage);
        mInflater = LayoutInflater.from(mActivity);
        mImageLoader = new ImageLoader(mActivity, R.drawable.default_guanggao);

        mListView = (ListView) mView.findViewById(R.id.newsLayout_listView);
        mAdapter = new NewsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Same mapping as in getView: on page 2, position 3 gives (2 - 1) * 6 + 3 = 9.
                int index = (mCurrentPage - 1) * numOfPage + position;
                final News recordNews = mModelAll.get(index);

                // The item is marked read before the detail screen opens, so the redraw below
                // shows its title in the read colour.
                AppContext.getInstance().getDBManager().addRead(recordNews.getArtid(), recordNews.getLink());
                Intent intent = new Intent(mActivity, NewsDetailActivity.class);
                intent.putExtra("model", recordNews);
                // The cast holds because mModelAll is created as an ArrayList and is never
                // reassigned.
                intent.putParcelableArrayListExtra("array", (ArrayList<? extends Parcelable>) mModelAll);
                mActivity.startActivity(intent);
                // The redraw is delayed by a second so that it runs after the detail screen has
                // been launched and picks up the new read state.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                }, 1000);
            }
        });

        Button refresh = (Button) mView.findViewById(R.id.newsLayout_refresh_btn);
        refresh.setOnClickListener(this);
        Button more = (Button) mView.findViewById(R.id.newsLayout_more_btn);
        more.setOnClickListener(this);

        mINewsListPresenter = new NewsListPresenter(activity, this);
        // Cached news fills the list at once, and the network request 1.5 seconds later replaces
        // it through request().
        mINewsListPresenter.readCache(API.getNewsApi("hot"));
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mINewsListPresenter.requestApi(API.getNewsApi("hot"));
            }
        }, 1500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.newsLayout_more_btn:
                // Switches the activity's home pager to its second page.
                mActivity.mVpHomePage.setCurrentItem(1);
                break;
            case R.id.newsLayout_refresh_btn:
                nextPage();
                break;
            default:
                break;
        }
    }

    protected void resetStyleByNightMode(boolean modeNight){
        mView.setBackgroundResource(modeNight? R.drawable.shape_round_darkblue : R.drawable.shape_round_smoke);
    }

    private void nextPage() {
        if (mModelAll.size() > 0) {
            // The page advances while items remain beyond it and wraps to 1 otherwise; with 14
            // items, page 2 goes to 3 (12 < 14), and page 3 goes back to 1 (18 >= 14).
            mCurrentPage = (mCurrentPage * numOfPage < mModelAll.size()) ? mCurrentPage + 1 : 1;
            mAdapter.notifyDataSetChanged();
        } else {
            // With nothing loaded there is nothing to page through, so the news is requested
            // again.
            mINewsListPresenter.requestApi(API.getNewsApi("hot"));
        }
    }

    @Override
    public void cache(List<News> arr) {
        reloadList(arr);
    }

    @Override
    public void request(List<News> arr) {
        reloadList(arr);
    }

    @Override
    public void failed(String errMsg) {

    }

    @Override
    public void complete() {

    }

    private void reloadList(List<News> arr){
        // The list is refilled in place rather than replaced, because the adapter and the click
        // handler read this same object.
        mModelAll.clear();
        mModelAll.addAll(arr);
        // The old page may not exist in the new data, so the view goes back to the first page.
        mCurrentPage = 1;
        mAdapter.notifyDataSetChanged();
    }

    protected class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // This is the number of items left from the start of the current page, capped at six;
            // 14 items on page 3 give min(6, 14 - 12) = 2, and an empty list gives 0.
            return Math.min(numOfPage, mModelAll.size() - (mCurrentPage - 1) * numOfPage);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated only when none is recycled, and its child views are cached in
            // the tag so reused rows skip the findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_news_home, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.cell_news_layout);
                holder.pic = (ImageView) convertView.findViewById(R.id.cell_news_pic_iv);
                holder.video = (ImageView) convertView.findViewById(R.id.cell_news_video_iv);
                holder.title = (TextView) convertView.findViewById(R.id.cell_news_title_tv);
                holder.source = (TextView) convertView.findViewById(R.id.cell_news_source_tv);
                holder.time = (TextView) convertView.findViewById(R.id.cell_news_time_tv);
                holder.views = (TextView) convertView.findViewById(R.id.cell_news_views_tv);
                holder.line = convertView.findViewById(R.id.cell_news_line_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The height is applied on every bind, so recycled rows also get the computed row
            // height.
            holder.layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
            int index = (mCurrentPage - 1) * numOfPage + position;
            final News news = mModelAll.get(index);

            // The video marker is hidden with INVISIBLE, which keeps its space in the row,
            // whenever the video URL is empty.
            boolean isVideo = !StringUtil.isEmpty(news.getVideourl());
            holder.video.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);

            // Read state is looked up for each bind, and read titles are drawn in grey.
            boolean isRead = AppContext.getInstance().getDBManager().findRead(news.getArtid());
            holder.title.setTextColor(Color.parseColor(isRead ? "#8E8E8E" : "#444444"));
            holder.title.setText(news.getTitle());
            holder.source.setText(news.getSource());
            holder.time.setText(news.getPost_time());
            holder.views.setText(String.format("%s%s", news.getView(), mActivity.getString((R.string.news_read))));

            mImageLoader.DisplayImage(news.getImage(), holder.pic);
            // Only the sixth row of a page hides its divider; the last row of a short page keeps
            // it.
            if (position == numOfPage - 1) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            RelativeLayout layout;
            ImageView pic;
            ImageView video;
            TextView title;
            TextView source;
            TextView time;
            TextView views;
            View line;
        }
    }

}
