// Stand-in for material-intro-screen's MaterialIntroActivity (agency.tango.materialintroscreen,
// served by no registry): the added slides in a pager, the screen in the shown slide's background
// colour, and a button in its buttons colour that moves to the next slide and closes the intro
// after the last one.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's activity, which also offers a back button and a page indicator and fades
 * the background between slide colours, this stub shows one next button and switches colours at
 * once when a page is selected.
 */
public class MaterialIntroActivity extends AppCompatActivity {

    /** Fixed, and outside every resource id range, so restored slides find their pager. */
    private static final int PAGER_ID = 0x00fa0001;

    private final List<SlideFragment> slides = new ArrayList<>();
    private LinearLayout root;
    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSlide(position);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        nextButton = new Button(this);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library's activity asks the current slide's canMoveFurther before moving on
                // and shows its error message on refusal, while this stub moves on or finishes on
                // every press.
                int next = pager.getCurrentItem() + 1;
                if (next < slides.size()) {
                    pager.setCurrentItem(next);
                } else {
                    finish();
                }
            }
        });
        root.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void addSlide(SlideFragment slideFragment) {
        slides.add(slideFragment);
        pager.getAdapter().notifyDataSetChanged();
        showSlide(pager.getCurrentItem());
    }

    private void showSlide(int position) {
        SlideFragment slide = slides.get(position);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        nextButton.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        nextButton.setText(position == slides.size() - 1 ? "Done" : "Next");
    }
}
