package unnamed;

public class ImageItem extends FocusContainer {
}
