/*
 * Shows a three-page swipeable guide and closes when the start view on the last page is tapped.
 * onCreate finds the three indicator dots and the ViewPager and highlights the first dot.
 * initPager then builds two image pages and one inflated layout page, hands them to
 * GuidePagerAdapter, and listens for page changes to move the highlight. The adapter holds the
 * page views themselves and adds or removes them from the container by position, so each page view
 * is built once and reused.
 */
package at.obvenor.usetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UWelcomePageActivity extends UBaseActivity {



    /**
     * Set in findViews, which must run before initPager uses these fields.
     */
    ViewPager guidePager;
    ImageView dotOne;
    ImageView dotTwo;
    ImageView dotThree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uwelcome_activity);

        //设置界面
        findViews();
        //设置引导页
        initPager();
    }


    private void initPager() {
        final List<View> pageList = new ArrayList<>();
        ImageView firstGuide = new ImageView(this);
        firstGuide.setImageResource(R.drawable.pic_guide1);
        pageList.add(firstGuide);
        ImageView secondGuide = new ImageView(this);
        secondGuide.setImageResource(R.drawable.pic_guide2);
        pageList.add(secondGuide);
        // Inflated with no parent; the ViewPager gives it layout params when instantiateItem adds
        // it.
        View testPage =LayoutInflater.from(this).inflate(R.layout.guide_fourpage,null);
        pageList.add(testPage);
        // tv_start is on the third page, so the guide can be closed from that page only.
        View tv_start = testPage.findViewById(R.id.tv_start);
        ((TextView)tv_start).setOnClickListener(this::onStartClick);
        // The list order is the page order: indexes 0 and 1 are images and 2 is the start page.
        GuidePagerAdapter adapter = new GuidePagerAdapter(pageList);
        guidePager.setAdapter(adapter);

        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // 更新页面指示点
                switch (i) {
                    // pic_2 marks the current page and pic_1 the others. For example, swiping to
                    // index 1 highlights only dotTwo.
                    case 0:
                        dotOne.setImageResource(R.drawable.pic_2);
                        dotTwo.setImageResource(R.drawable.pic_1);
                        dotThree.setImageResource(R.drawable.pic_1);
                        break;
                    case 1:
                        dotOne.setImageResource(R.drawable.pic_1);
                        dotTwo.setImageResource(R.drawable.pic_2);
                        dotThree.setImageResource(R.drawable.pic_1);
                        break;
                    case 2:
                        dotOne.setImageResource(R.drawable.pic_1);
                        dotTwo.setImageResource(R.drawable.pic_1);
                        dotThree.setImageResource(R.drawable.pic_2);
                        break;

                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Only closes this screen; nothing is saved here.
     */
    private void onStartClick(View v) {
        this.finish();
    }

    // ViewPager适配器
    private class GuidePagerAdapter extends PagerAdapter {

        /**
         * Views built once in initPager; a position indexes straight into this list.
         */
        List<View> pages;

        GuidePagerAdapter(List<View> pages){
            this .pages=pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            // Removes the same view that instantiateItem added, so it can be added again when the
            // page comes back.
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            // The view itself is the page key, which isViewFromObject matches by identity.
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view,Object object){
            return view ==object;
        }
    }

    private void findViews() {
        //初始化控件
            dotOne = findViewById(R.id.iv_one);
            dotTwo = findViewById(R.id.iv_two);
            dotThree = findViewById(R.id.iv_three);
            // Dot one starts highlighted because ViewPager does not report onPageSelected for the
            // first page 0.
            dotOne.setImageResource(R.drawable.pic_2);

            guidePager = findViewById(R.id.vp_guide);
    }
}
