/*
 * Holds one ad as eight public text fields, all set once by the constructor.
 */
package objects;

/**
 * One entry of the ads list that AdLoadTask builds.
 */
public class AdObject {
    public String baseUrl;
    public String category;
    public String name;
    public String packageName;
    public String iconName;
    public String description;
    public String type;
    public String theme;

    /**
     * Arguments map one to one onto the fields in this order, so callers must keep the positions
     * straight.
     */
    public AdObject(String baseUrl, String category, String name, String packageName, String iconName,
                    String description, String type, String theme) {
        this.baseUrl = baseUrl;
        this.category = category;
        this.name = name;
        this.packageName = packageName;
        this.iconName = iconName;
        this.description = description;
        this.type = type;
        this.theme = theme;
    }
}
