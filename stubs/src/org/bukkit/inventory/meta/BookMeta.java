// Stand-in for the Bukkit API's BookMeta: a written book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * In Bukkit this is an interface the server implements; here it is a plain class.
 */
public class BookMeta extends ItemMeta {
    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setAuthor(String author) { this.author = author; }
    public void addPage(String... texts) { pages.addAll(List.of(texts)); }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof BookMeta book && java.util.Objects.equals(title, book.title)
                && java.util.Objects.equals(author, book.author) && pages.equals(book.pages);
    }

    @Override
    public int hashCode() { return super.hashCode() * 31 + pages.hashCode(); }
}
