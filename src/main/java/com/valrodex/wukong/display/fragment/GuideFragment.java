/*
 * Builds one page of a guide pager. Each page shows the image at its position in
 * GuideActivity.IMAGES, and only the last page shows an entry button. The position goes into the
 * fragment's argument Bundle in newInstance and is read back in onCreate. The inflated view is
 * cached in mRootView, so later onCreateView calls return it without inflating again. Clicking the
 * button saves the system_init flag through the shared Controller's systemSPF, opens MainActivity
 * with the "from-guide" extra and finishes the guide activity.
 */
package com.valrodex.wukong.display.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrodex.wukong.GuideActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.ResUtils;

/**
 * 为ViewPager准备的子Fragment
 */
public class GuideFragment extends Fragment {

    /**
     * Putting the position in the arguments Bundle, not in a constructor, lets the framework
     * restore it when it recreates the fragment; onCreate reads it back.
     */
    public static GuideFragment newInstance(int position) {
        GuideFragment f = new GuideFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    private static final String ARG_POSITION = "position";

    private int mPosition;

    private View mRootView;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // getArguments is null unless the fragment came from newInstance, and the position must be
        // a valid index into GuideActivity.IMAGES, or onCreateView fails.
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater layoutinflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and then reused. When the pager recreates this fragment's view,
        // the same mRootView comes back with its image and listener already set.
        if (mRootView == null) {
            mRootView = layoutinflater.inflate(R.layout.layout_guidepage, null);
            ((ImageView) mRootView.findViewById(R.id.iv_guide_pic)).setImageDrawable(ResUtils.getBitmapFromRes(getContext(),
                    GuideActivity.IMAGES[mPosition]));
            // The button is visible only on the last index. For example, with three images only
            // position 2 shows it. INVISIBLE keeps its space in the layout, and it does not
            // receive clicks while hidden.
            mRootView.findViewById(R.id.iv_guide_inter).setVisibility(
                    mPosition == GuideActivity.IMAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
            mRootView.findViewById(R.id.iv_guide_inter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnToMainActivity();
                    // Asks the runtime to collect garbage after the switch to MainActivity has
                    // been started.
                    System.gc();
                }

            });
        }
        return mRootView;
    }

    /**
     * 标记初始化完成并进入主界面
     */
    private void turnToMainActivity() {

        // Throws NullPointerException if systemSPF was never set on the Controller. The flag is
        // saved before the activity switch.
        Controller.getInstance().getSystemSPF().saveShareRefBoolean("system_init", true);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("from-guide", true);
        getActivity().startActivity(intent);
        // Finishing the host activity removes the guide from the back stack, so Back in
        // MainActivity does not return to it.
        getActivity().finish();
    }
}
