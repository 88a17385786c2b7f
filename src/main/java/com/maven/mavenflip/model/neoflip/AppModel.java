/*
 * Maps the XML with Simple XML. strict = false skips unknown elements, and required = false lets
 * any level be missing, which leaves that field null.
 */
package com.maven.mavenflip.model.neoflip;

import java.util.List;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The articles service's XML: app > client > magazine > subject*. */
@Root(name = "app", strict = false)
public class AppModel {
    @Element(name = "client", required = false)
    private Client client;

    public Client getClient() { return client; }

    @Root(name = "client", strict = false)
    public static class Client {
        @Element(name = "magazine", required = false)
        private Magazine magazine;

        public Magazine getMagazine() { return magazine; }
    }

    @Root(name = "magazine", strict = false)
    public static class Magazine {
        /**
         * inline = true reads subject elements that sit directly inside magazine, with no wrapping
         * list element. When none are present, listSubject stays null rather than empty.
         */
        @ElementList(entry = "subject", inline = true, required = false)
        private List<Subject> listSubject;

        public List<Subject> getListSubject() { return listSubject; }
    }
}
