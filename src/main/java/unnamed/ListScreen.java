/*
 * A BaseList built from the given items and title, whose execute hook does nothing.
 */
package unnamed;

public final class ListScreen extends BaseList
{
    public ListScreen(final MenuItem[] items, final String title) {
        super(items, title);
    }

    public final void execute(final int index) {
    }
}
