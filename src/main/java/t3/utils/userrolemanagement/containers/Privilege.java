package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions allowed on a resource.
 */
public class Privilege {

    private Resource resource;
    private final List<Action> actionList = new ArrayList<>();

    /**
     * @return the resource, or null if the server named none
     */
    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public List<Action> getActionList() {
        return actionList;
    }
}
