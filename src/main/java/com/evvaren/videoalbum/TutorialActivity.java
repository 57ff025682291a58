/*
 * Runs a swipeable tutorial whose pages come from TutorialPagesEnum. The adapter inflates one
 * layout per constant, and a DottedPagesView gets the same constant count, so the enum sets page
 * order and count for both. Each settled page index is forwarded to the indicator. The last page's
 * button closes the activity.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TutorialActivity extends Activity {

    private DottedPagesView mDottedPagesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // DottedPagesView をセットアップ
        mDottedPagesView = (DottedPagesView) findViewById(R.id.tutorial_dotted_pages_view);
        // ARGB strings: "#40FFFFFF" is white at alpha 0x40, "#FFFFFF" is opaque white.
        mDottedPagesView.setColors(Color.parseColor("#40FFFFFF"), Color.parseColor("#FFFFFF"));
        // Must equal the adapter's getCount, or the indicator and pager disagree on the page
        // count.
        mDottedPagesView.setDotCount(TutorialPagesEnum.values().length);

        // ViewPager をセットアップ
        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        viewPager.setAdapter(new TutorialPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the settled index is forwarded, so the indicator jumps rather than
                // following the drag.
                mDottedPagesView.selectPageIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // GAにスクリーン名登録
        GoogleAnalyticsTracker.trackScreen(TutorialActivity.this, getPackageName() + ".Tutorial");
    }

    /**
     * The page key is the page view itself: instantiateItem returns the inflated view,
     * isViewFromObject compares by identity, and destroyItem removes that same object.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            TutorialPagesEnum tutorialPage = TutorialPagesEnum.values()[position];
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Inflated with attachToRoot false and added by hand, because the pager expects
            // instantiateItem itself to add the page to the container.
            ViewGroup layout = (ViewGroup) inflater.inflate(tutorialPage.getLayoutResId(), collection, false);
            collection.addView(layout);

            // PAGE_4 の場合はボタンにイベントを追加
            if (tutorialPage == TutorialPagesEnum.PAGE_4) {
                Button getStartButton = (Button) layout.findViewById(R.id.tutorial_page_4_get_started_button);
                getStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return TutorialPagesEnum.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Declaration order is page order: values()[position] maps position 0 to PAGE_1 and 3 to
     * PAGE_4.
     */
    private enum TutorialPagesEnum {

        PAGE_1(R.layout.tutorial_page_1),
        PAGE_2(R.layout.tutorial_page_2),
        PAGE_3(R.layout.tutorial_page_3),
        PAGE_4(R.layout.tutorial_page_4);

        private int mLayoutResId;

        TutorialPagesEnum(int layoutResId) {
            mLayoutResId = layoutResId;
        }

        private int getLayoutResId() {
            return mLayoutResId;
        }
    }
}
