// Stand-in for material-intro-screen's SlideFragment (agency.tango.materialintroscreen, served by
// no registry): one slide, its image over its title and description, with the colour resources
// MaterialIntroActivity shows it in. A custom slide overrides onCreateView and the two colours.
package agency.tango.materialintroscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library's SlideFragment, this stub has no permission requests and no canMoveFurther
 * check, so no slide can hold the intro back.
 */
public class SlideFragment extends Fragment {

    private static final String BACKGROUND_COLOR = "background_color";
    private static final String BUTTONS_COLOR = "buttons_color";
    private static final String IMAGE = "image";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";

    static SlideFragment createInstance(SlideFragmentBuilder builder) {
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_COLOR, builder.backgroundColor);
        args.putInt(BUTTONS_COLOR, builder.buttonsColor);
        args.putInt(IMAGE, builder.image);
        args.putString(TITLE, builder.title);
        args.putString(DESCRIPTION, builder.description);
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(getContext());
        image.setImageResource(getArguments().getInt(IMAGE));
        layout.addView(image);
        layout.addView(text(getArguments().getString(TITLE), 24));
        layout.addView(text(getArguments().getString(DESCRIPTION), 16));
        return layout;
    }

    private TextView text(String text, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, sizeSp, 0, 0);
        return view;
    }

    public int backgroundColor() {
        return getArguments().getInt(BACKGROUND_COLOR);
    }

    public int buttonsColor() {
        return getArguments().getInt(BUTTONS_COLOR);
    }
}
