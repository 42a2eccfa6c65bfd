package unnamed;

public class AlertForm extends GameScreen {
    public AlertForm() {
        this(false, 1);
    }

    public AlertForm(boolean b) {
        this(b, 1);
    }

    public AlertForm(boolean b, int mode) {
        super(b, true, mode);
    }
}
