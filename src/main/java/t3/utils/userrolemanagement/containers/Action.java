package t3.utils.userrolemanagement.containers;

/**
 * A privilege action, such as "find", with a description for display.
 */
public class Action {

    private final String name;
    private String description;

    public Action(String name) {
        this(name, "");
    }

    public Action(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
