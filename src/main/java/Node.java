import java.util.Hashtable;

/**
 * One &lt;f …/&gt; element of an lcms answer: its attributes by name.
 */
public class Node {
    private Hashtable attributes = new Hashtable();

    void put(String name, String value) {
        attributes.put(name, value);
    }

    /** That attribute's value; null where the element has none. */
    public String field(String name) {
        return (String) attributes.get(name);
    }
}
