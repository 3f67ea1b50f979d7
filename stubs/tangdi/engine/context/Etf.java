/*
 * Stand-in for the Tangdi platform's transaction context (ETF): the tree of named values that a
 * platform service (an @Named method) reads its input from and writes its output to. The values of
 * one transaction are the children of one dom4j element, bound to the thread that runs it; the
 * host starts a transaction with begin(). Only the members the services call, plus begin().
 */
package tangdi.engine.context;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Etf {

    private static final ThreadLocal<Element> CONTEXT = ThreadLocal.withInitial(Etf::newRoot);

    /** Starts a new, empty transaction context on this thread and returns its root. */
    public static Element begin() {
        Element root = newRoot();
        CONTEXT.set(root);
        return root;
    }

    /** The current node: the root of this thread's transaction. */
    public static Element peek() {
        return CONTEXT.get();
    }

    /** The text of the child of that name, or null when there is none. */
    public static String getChildValue(String name) {
        Element e = peek().element(name);
        return e == null ? null : e.getText();
    }

    /** Sets the child of that name (adds it when absent); null is stored as "". */
    public static void setChildValue(String name, String value) {
        Element e = peek().element(name);
        if (e == null) e = peek().addElement(name);
        e.setText(value == null ? "" : value);
    }

    /** The children of that name (dom4j Elements), in document order. */
    @SuppressWarnings("rawtypes")
    public static List childs(String name) {
        return peek().elements(name);
    }

    private static Element newRoot() {
        return DocumentHelper.createDocument().addElement("ROOT");
    }
}
