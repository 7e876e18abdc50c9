import java.util.Vector;

/**
 * Reads &lt;lcms&gt;&lt;f a="…" b="…"/&gt;…&lt;/lcms&gt;: a Node for each f element, in order.
 */
public class NodeList {
    public Vector items = new Vector();

    public NodeList(String body) {
        int position = 0;

        while ((position = body.indexOf("<f", position)) >= 0) {
            position += 2;

            if (position < body.length() && body.charAt(position) != ' ' && body.charAt(position) != '/' && body.charAt(position) != '>') {
                continue;
            }

            Node node = new Node();
            int end = body.indexOf('>', position);

            while (end >= 0) {
                int equals = body.indexOf("=\"", position);

                if (equals < 0 || equals > end) {
                    break;
                }

                int valueEnd = body.indexOf('"', equals + 2);
                node.put(body.substring(position, equals).trim(), unescape(body.substring(equals + 2, valueEnd)));
                position = valueEnd + 1;
                end = body.indexOf('>', position);
            }

            items.addElement(node);
        }
    }

    public Node item(int index) {
        return (Node) items.elementAt(index);
    }

    private static String unescape(String value) {
        String[] entities = {"&quot;", "\"", "&lt;", "<", "&gt;", ">", "&amp;", "&"};

        for (int i = 0; i < entities.length; i += 2) {
            value = SnsCanvas.replaceToken(value, entities[i], entities[i + 1]);
        }

        return value;
    }
}
