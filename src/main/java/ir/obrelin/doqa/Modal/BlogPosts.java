/*
 * A plain bean that wraps a list of BlogPost items in tableContent.
 */
package ir.obrelin.doqa.Modal;

import java.util.List;

public class BlogPosts {
    private List<BlogPost> tableContent;

    public List<BlogPost> getTableContent() {
        return tableContent;
    }

    public void setTableContent(List<BlogPost> tableContent) {
        this.tableContent = tableContent;
    }
}
