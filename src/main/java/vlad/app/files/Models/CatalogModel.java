/*
 * Plain holder of a hash, owner id and title, with fixed defaults.
 */
package vlad.app.files.Models;

public class CatalogModel
{
    public String hash = null;
    public int ownerId = -34384434;
    public String title;
}
