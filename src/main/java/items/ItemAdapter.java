package items;

/**
 * Holds the listener type that the host activity implements.
 */
public class ItemAdapter {

    public interface ItemListener {
    }
}
