// Stand-in for material-intro-screen's SlideFragmentBuilder (agency.tango.materialintroscreen,
// served by no registry): gathers a slide's colours, image and texts and builds its SlideFragment.
package agency.tango.materialintroscreen;

public class SlideFragmentBuilder {

    int backgroundColor;
    int buttonsColor;
    int image;
    String title;
    String description;

    public SlideFragmentBuilder backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int buttonsColor) {
        this.buttonsColor = buttonsColor;
        return this;
    }

    public SlideFragmentBuilder image(int image) {
        this.image = image;
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        this.title = title;
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        this.description = description;
        return this;
    }

    public SlideFragment build() {
        return SlideFragment.createInstance(this);
    }
}
