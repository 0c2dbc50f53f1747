/*
 * Builds a two-tab SWT panel for one database, with a users tab and a roles tab, each a
 * multi-select table above a form. Each table row carries its User or Role as item data, so a
 * click fills the form and the batch buttons read the selected objects back. Each asynchronous
 * controller call gets callbacks wrapped by ui, which drops results that arrive after the view is
 * disposed. Successful writes end in a refresh, which also empties the form. The role form edits
 * its own privilege list, and when the controller offers no actions, the role form and Drop Roles
 * are disabled.
 */
package t3.utils.userrolemanagement;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The users and roles of one database: a list of users with a form to add, edit and drop them and
 * to grant and revoke roles, and a list of roles with a form to create, edit and drop them and to
 * find their grantees. Roles are typed as "role" (a role of this database) or "role@db",
 * separated by commas. All work is done by the {@link UserManagementController}.
 */
public class UsersAndRolesView extends Composite {

	/**
	 * The order must match the switch in addPrivilege: index 0 builds a database and collection
	 * resource, 1 the cluster, 2 any resource.
	 */
	private static final String[] RESOURCE_KINDS = { "Database and collection", "Cluster", "Any resource" };

	private final Connection connection;
	private final String databaseName;
	private final UserManagementController controller;
	/** Whether the server has user-defined roles: the 2.4 controller offers no privilege actions. */
	private final boolean rolesEditable;

	Table usersTable;
	Text txtUserName;
	Text txtPassword;
	Text txtUserRoles;
	Text txtCustomData;
	Button btnAddUser;
	Button btnSaveUser;
	Button btnDropUsers;

	Table rolesTable;
	Button chkShowBuiltIn;
	Button chkShowPrivileges;
	Button chkAllDatabases;
	Text txtRoleName;
	Text txtInheritedRoles;
	org.eclipse.swt.widgets.List privilegesList;
	Combo cmbResource;
	Text txtResourceDb;
	Text txtResourceCollection;
	Table actionsTable;
	Button btnSaveRole;

	/** The user whose fields the user form shows, null for a new one. */
	private User editedUser;
	/** The privileges of the role form. */
	private final List<Privilege> editedPrivileges = new ArrayList<Privilege>();

	public UsersAndRolesView(Composite parent, Connection connection, String databaseName,
			UserManagementController controller) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.databaseName = databaseName;
		this.controller = controller;
		// A null action list from the controller is taken as the sign that roles cannot be edited;
		// the same call is made again later to fill the actions table.
		rolesEditable = controller.getAvailableActions(connection) != null;
		setLayout(new GridLayout(1, false));

		TabFolder pages = new TabFolder(this, SWT.TOP);
		pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TabItem usersPage = new TabItem(pages, SWT.NONE);
		usersPage.setText("Users");
		usersPage.setControl(createUsersPage(pages));
		TabItem rolesPage = new TabItem(pages, SWT.NONE);
		rolesPage.setText("Roles");
		rolesPage.setControl(createRolesPage(pages));

		// Both pages are built before the first refresh, since the callbacks write into the tables
		// and forms of both and read the role check boxes.
		refreshUsers();
		refreshRoles();
	}

	private Composite createUsersPage(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(1, false));

		Composite buttons = createRow(page, 4);
		button(buttons, "Refresh", this::refreshUsers);
		btnDropUsers = button(buttons, "Drop Users", this::dropUsers);
		button(buttons, "Grant Roles...", () -> changeRoles(true));
		button(buttons, "Revoke Roles...", () -> changeRoles(false));

		usersTable = createTable(page, SWT.MULTI, "User", "Roles", "Inherited roles");
		// Each row's data is the User stored by refreshUsers, so the form shows the row last
		// clicked even when several rows are selected.
		usersTable.addListener(SWT.Selection, e -> editUser((User) e.item.getData()));

		Group form = new Group(page, SWT.NONE);
		form.setText("User");
		form.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		form.setLayout(new GridLayout(2, false));
		txtUserName = field(form, "Name", SWT.BORDER);
		txtPassword = field(form, "Password", SWT.BORDER | SWT.PASSWORD);
		// The 2.4 controller always sets the password given.
		txtPassword.setMessage(rolesEditable ? "unchanged if empty" : "required");
		txtUserRoles = field(form, "Roles", SWT.BORDER);
		txtCustomData = field(form, "Custom data", SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		((GridData) txtCustomData.getLayoutData()).heightHint = 60;
		new Label(form, SWT.NONE);
		Composite formButtons = createRow(form, 3);
		button(formButtons, "New", () -> editUser(null));
		btnAddUser = button(formButtons, "Add User", () -> saveUser(true));
		btnSaveUser = button(formButtons, "Save User", () -> saveUser(false));
		// This must run after btnSaveUser exists, because editUser enables or disables it.
		editUser(null);
		return page;
	}

	private Composite createRolesPage(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(1, false));

		Composite buttons = createRow(page, 7);
		chkShowBuiltIn = check(buttons, "Show built-in roles", true);
		chkShowPrivileges = check(buttons, "Show privileges", true);
		chkShowBuiltIn.addListener(SWT.Selection, e -> refreshRoles());
		chkShowPrivileges.addListener(SWT.Selection, e -> refreshRoles());
		button(buttons, "Refresh", this::refreshRoles);
		// Without editable roles, the drop button stays disabled for the life of the view.
		button(buttons, "Drop Roles", this::dropRoles).setEnabled(rolesEditable);
		button(buttons, "Grantees", this::showGrantees);
		chkAllDatabases = check(buttons, "in all databases", false);

		rolesTable = createTable(page, SWT.MULTI, "Role", "Type", "Roles", "Inherited roles", "Privileges");
		rolesTable.addListener(SWT.Selection, e -> editRole((Role) e.item.getData()));

		Group form = new Group(page, SWT.NONE);
		form.setText("Role");
		form.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		form.setLayout(new GridLayout(2, false));
		txtRoleName = field(form, "Name", SWT.BORDER);
		txtInheritedRoles = field(form, "Roles", SWT.BORDER);
		new Label(form, SWT.NONE).setText("Privileges");
		privilegesList = new org.eclipse.swt.widgets.List(form, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		listData.heightHint = 50;
		privilegesList.setLayoutData(listData);

		new Label(form, SWT.NONE).setText("Resource");
		Composite resource = createRow(form, 5);
		cmbResource = new Combo(resource, SWT.READ_ONLY);
		cmbResource.setItems(RESOURCE_KINDS);
		cmbResource.select(0);
		new Label(resource, SWT.NONE).setText("Database");
		txtResourceDb = new Text(resource, SWT.BORDER);
		// The database field starts at this view's database; addPrivilege reads it only for the
		// first resource kind.
		txtResourceDb.setText(databaseName);
		txtResourceDb.setLayoutData(new GridData(120, SWT.DEFAULT));
		new Label(resource, SWT.NONE).setText("Collection");
		txtResourceCollection = new Text(resource, SWT.BORDER);
		// The hint says an empty collection means all; addPrivilege passes the empty string, and
		// formatPrivilege shows it as *.
		txtResourceCollection.setMessage("all");
		txtResourceCollection.setLayoutData(new GridData(120, SWT.DEFAULT));
		new Label(form, SWT.NONE).setText("Actions");
		actionsTable = createTable(form, SWT.CHECK, "Action", "Description");
		((GridData) actionsTable.getLayoutData()).heightHint = 80;
		// Actions are listed, sorted by name, only when roles are editable; otherwise the table
		// stays empty and is disabled with the rest of the form.
		if (rolesEditable) {
			List<Action> actions = controller.getAvailableActions(connection);
			actions.sort(Comparator.comparing(Action::getName));
			for (Action action : actions) {
				TableItem item = new TableItem(actionsTable, SWT.NONE);
				item.setText(new String[] { action.getName(), action.getDescription() });
				item.setData(action);
			}
			packColumns(actionsTable);
		}

		new Label(form, SWT.NONE);
		Composite formButtons = createRow(form, 5);
		button(formButtons, "Add Privilege", this::addPrivilege);
		button(formButtons, "Remove Privileges", this::removePrivileges);
		button(formButtons, "New", () -> editRole(null));
		button(formButtons, "Create Role", () -> saveRole(true));
		btnSaveRole = button(formButtons, "Save Role", () -> saveRole(false));
		// Disables every control of the role form, nested rows included, when roles are not
		// editable.
		setEnabled(form, rolesEditable);
		editRole(null);
		return page;
	}

	/**
	 * Reads the users of the database into the users list and empties the user form.
	 */
	void refreshUsers() {
		// The null executor means the callbacks run on the caller's UI thread, as the controller
		// contract says. The success callback first empties the form, so editedUser no longer
		// points at a user the rebuilt table may not contain.
		controller.getUsers(connection, databaseName, ui((UserList users) -> {
			editUser(null);
			usersTable.removeAll();
			for (User user : users.getUsers()) {
				TableItem item = new TableItem(usersTable, SWT.NONE);
				item.setText(new String[] { user.getName(), formatRoles(user.getRoles()),
						formatRoles(user.getInheritedRoles()) });
				item.setData(user);
			}
			packColumns(usersTable);
		}), ui(this::showError), null);
	}

	/**
	 * Reads the roles of the database into the roles list, with or without the built-in roles and
	 * privileges as the check boxes say, and empties the role form.
	 */
	void refreshRoles() {
		// getRoles takes no executor; its callbacks run on the caller's UI thread. The check box
		// values are read when the request starts.
		controller.getRoles(connection, databaseName, chkShowBuiltIn.getSelection(),
				chkShowPrivileges.getSelection(), ui((List<Role> roles) -> {
			editRole(null);
			rolesTable.removeAll();
			for (Role role : roles) {
				TableItem item = new TableItem(rolesTable, SWT.NONE);
				// The type column is empty when the role has no type, and otherwise shows built-in
				// or user-defined.
				item.setText(new String[] { formatRole(role),
						role.getRoleType() == null ? "" : role.getRoleType() == Role.RoleTypes.BUILTIN ? "built-in" : "user-defined",
						formatRoles(role.getRoles()), formatRoles(role.getIndirectRoles()),
						formatPrivileges(role.getPrivileges()) });
				item.setData(role);
			}
			packColumns(rolesTable);
			// Roles listed without their privileges would be saved without them
			btnSaveRole.setEnabled(rolesEditable && chkShowPrivileges.getSelection());
		}), ui(this::showError));
	}

	/**
	 * Shows a user in the user form, or empties the form for a new user.
	 */
	private void editUser(User user) {
		// Kept so that saveUser(false) can pass the shown user's name as the original name.
		editedUser = user;
		txtUserName.setText(user == null ? "" : user.getName());
		// The password is never shown; the field is emptied for every user, new or existing.
		txtPassword.setText("");
		txtUserRoles.setText(user == null ? "" : formatRoles(user.getRoles()));
		// For a new user, a blank User of this database is passed so the controller still renders
		// its default custom data.
		txtCustomData.setText(controller.getCustomDataJson(user == null ? new User("", databaseName) : user));
		// Save is enabled only while a user is shown, which keeps editedUser non-null in
		// saveUser(false).
		btnSaveUser.setEnabled(user != null);
	}

	/**
	 * Adds the user of the form, or writes it over the user shown, renaming that one if the name
	 * was changed.
	 */
	private void saveUser(boolean isNew) {
		// The user is built afresh from the form fields and always belongs to this view's
		// database; editedUser supplies only its name.
		User user = new User(txtUserName.getText().trim(), databaseName);
		// An empty password is passed on as is; the placeholder set in createUsersPage states how
		// it is treated.
		user.setPwd(txtPassword.getText());
		user.addRoles(parseRoles(txtUserRoles.getText()));
		try {
			// Invalid JSON stops here with an error dialog, before any server call.
			user.setCustomData(controller.validateCustomData(txtCustomData.getText()));
		} catch (JsonParseException ex) {
			showError("Custom data: " + ex.getMessage());
			return;
		}
		Function<User, Object> done = ui((User saved) -> refreshUsers());
		if (isNew) {
			controller.addUser(connection, databaseName, user, done, ui(this::showError), null);
		} else {
			// For example, a shown user alice renamed in the form to bob is sent as user bob with
			// original name alice.
			controller.updateUser(connection, databaseName, user, editedUser.getName(), done, ui(this::showError), null);
		}
	}

	private void dropUsers() {
		List<User> users = selected(usersTable);
		// Returns on an empty selection before asking, and on Cancel.
		if (users.isEmpty() || !MessageDialog.openConfirm(getShell(), "Drop Users",
				"Drop " + users.size() + " user(s) from " + databaseName + "?")) {
			return;
		}
		controller.dropUsers(connection, databaseName, users, ui((List<User> dropped) -> refreshUsers()),
				ui(failed -> {
					showError(failed.third);
					refreshUsers();
				}), null);
	}

	/**
	 * Asks for roles and grants them to, or revokes them from, the selected users.
	 */
	private void changeRoles(boolean grant) {
		List<User> users = selected(usersTable);
		if (users.isEmpty()) {
			return;
		}
		InputDialog dialog = new InputDialog(getShell(), grant ? "Grant Roles" : "Revoke Roles",
				"Roles (role or role@db, comma-separated):", "", null);
		if (dialog.open() != Window.OK) {
			return;
		}
		// An empty answer gives an empty role list, which is still passed to the controller.
		List<Role> roles = parseRoles(dialog.getValue());
		Function<List<User>, Object> done = ui((List<User> changed) -> refreshUsers());
		Function<Triple<List<User>, User, String>, Object> failed = ui(failure -> {
			showError(failure.third);
			refreshUsers();
		});
		if (grant) {
			controller.grantRoles(connection, users, roles, done, failed, null);
		} else {
			// Every selected user is mapped to the same role list, in selection order.
			Map<User, List<Role>> userRoles = new LinkedHashMap<User, List<Role>>();
			for (User user : users) {
				userRoles.put(user, roles);
			}
			controller.revokeRoles(connection, userRoles, done, failed, null);
		}
	}

	/**
	 * Shows a role in the role form, or empties the form for a new role.
	 */
	private void editRole(Role role) {
		txtRoleName.setText(role == null ? "" : role.getName());
		txtInheritedRoles.setText(role == null ? "" : formatRoles(role.getRoles()));
		// The form works on its own list, so adding or removing privileges leaves the role's list
		// untouched, though the Privilege objects themselves are shared.
		editedPrivileges.clear();
		if (role != null) {
			editedPrivileges.addAll(role.getPrivileges());
		}
		showEditedPrivileges();
	}

	private void showEditedPrivileges() {
		privilegesList.removeAll();
		for (Privilege privilege : editedPrivileges) {
			// Keeps list position i equal to editedPrivileges index i, which removePrivileges
			// relies on.
			privilegesList.add(formatPrivilege(privilege));
		}
	}

	/**
	 * Adds to the role form a privilege on the resource chosen, with the actions checked.
	 */
	private void addPrivilege() {
		Privilege privilege = new Privilege();
		// Any index other than 1 or 2 builds a database and collection resource from the text
		// fields.
		switch (cmbResource.getSelectionIndex()) {
		case 1:
			privilege.setResource(Resource.CreateClusterResource());
			break;
		case 2:
			privilege.setResource(Resource.CreateAnyResourceResource());
			break;
		default:
			privilege.setResource(Resource.CreateResource(txtResourceDb.getText().trim(),
					txtResourceCollection.getText().trim()));
		}
		for (TableItem item : actionsTable.getItems()) {
			if (item.getChecked()) {
				privilege.getActionList().add((Action) item.getData());
				// Checks are cleared so the next privilege starts with none; a privilege is still
				// added when no action was checked.
				item.setChecked(false);
			}
		}
		editedPrivileges.add(privilege);
		showEditedPrivileges();
	}

	private void removePrivileges() {
		int[] indices = privilegesList.getSelectionIndices();
		// Removing from the back keeps the remaining indices valid when they come in ascending
		// order: with 1 and 3 selected, removing 1 first would move the second target to 2.
		for (int i = indices.length - 1; i >= 0; i--) {
			editedPrivileges.remove(indices[i]);
		}
		showEditedPrivileges();
	}

	/**
	 * Creates the role of the form, or writes it over the role of that name.
	 */
	private void saveRole(boolean isNew) {
		// As in saveUser, the role is built from the form in this view's database, and the form's
		// privileges are copied into it.
		Role role = new Role(txtRoleName.getText().trim(), databaseName);
		role.getRoles().addAll(parseRoles(txtInheritedRoles.getText()));
		role.getPrivileges().addAll(editedPrivileges);
		Function<Role, Object> done = ui((Role saved) -> refreshRoles());
		// Role failures carry the role and the message; second is the message.
		Function<Tuple<Role, String>, Object> failed = ui(failure -> showError(failure.second));
		if (isNew) {
			controller.createRole(connection, role, done, failed, null);
		} else {
			controller.updateRole(connection, role, done, failed, null);
		}
	}

	private void dropRoles() {
		List<Role> roles = selected(rolesTable);
		if (roles.isEmpty() || !MessageDialog.openConfirm(getShell(), "Drop Roles",
				"Drop " + roles.size() + " role(s) from " + databaseName + "?")) {
			return;
		}
		controller.deleteRoles(connection, roles, ui((List<Role> dropped) -> refreshRoles()),
				ui(failed -> {
					showError(failed.third);
					refreshRoles();
				}), null);
	}

	/**
	 * Lists the users granted the selected role, in its database or in all databases.
	 */
	private void showGrantees() {
		List<Role> roles = selected(rolesTable);
		// Does nothing unless exactly one role is selected.
		if (roles.size() != 1) {
			return;
		}
		Role role = roles.get(0);
		controller.getGrantees(connection, role, chkAllDatabases.getSelection(), ui((List<User> users) -> {
			List<String> names = new ArrayList<String>();
			for (User user : users) {
				// Grantees are always shown as name@database, even in this view's database, since
				// all databases may have been scanned.
				names.add(user.getName() + "@" + user.getDatabase());
			}
			MessageDialog.openInformation(getShell(), "Grantees of " + formatRole(role),
					names.isEmpty() ? "No user has this role." : Joiner.on('\n').join(names));
		}), ui(failed -> showError(failed.second)), null);
	}

	/**
	 * @return a controller callback that runs the action unless the view was closed meanwhile
	 */
	private <T> Function<T, Object> ui(Consumer<T> action) {
		// The Guava Function must return a value, so null is returned. The disposed check avoids
		// touching widgets of a view closed before the server answered, which SWT would reject.
		return value -> {
			if (!isDisposed()) {
				action.accept(value);
			}
			return null;
		};
	}

	private void showError(String message) {
		MessageDialog.openError(getShell(), "Users and Roles", message);
	}

	/**
	 * The unchecked cast holds because each table's items carry one type: User in usersTable and
	 * Role in rolesTable.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> selected(Table table) {
		List<T> items = new ArrayList<T>();
		for (TableItem item : table.getSelection()) {
			items.add((T) item.getData());
		}
		return items;
	}

	/**
	 * @return the roles of a comma-separated "role" or "role@db" list, those without a database
	 *         in this view's database
	 */
	private List<Role> parseRoles(String text) {
		List<Role> roles = new ArrayList<Role>();
		// Entries are trimmed and empty ones are dropped, so an empty text gives an empty list.
		for (String entry : Splitter.on(',').trimResults().omitEmptyStrings().split(text)) {
			// The last @ splits name and database: "readWrite, dbAdmin@admin" gives readWrite in
			// this database and dbAdmin in admin, and "a@b@admin" gives role a@b in admin.
			int at = entry.lastIndexOf('@');
			roles.add(at < 0 ? new Role(entry, databaseName) : new Role(entry.substring(0, at), entry.substring(at + 1)));
		}
		return roles;
	}

	private String formatRole(Role role) {
		// This is the inverse of parseRoles: roles of this database show without @db, so the text
		// reads back to the same roles.
		return databaseName.equals(role.getDatabase()) ? role.getName() : role.getName() + "@" + role.getDatabase();
	}

	private String formatRoles(List<Role> roles) {
		List<String> names = new ArrayList<String>();
		for (Role role : roles) {
			names.add(formatRole(role));
		}
		return Joiner.on(", ").join(names);
	}

	private static String formatPrivilege(Privilege privilege) {
		Resource resource = privilege.getResource();
		String target;
		// A privilege without a resource is shown as ?.
		if (resource == null) {
			target = "?";
		} else if (resource.isCluster()) {
			target = "cluster";
		} else if (resource.isAnyResource()) {
			target = "any resource";
		} else {
			target = (resource.getDatabase().isEmpty() ? "*" : resource.getDatabase()) + "."
					+ (resource.getCollection().isEmpty() ? "*" : resource.getCollection());
		}
		List<String> actions = new ArrayList<String>();
		for (Action action : privilege.getActionList()) {
			actions.add(action.getName());
		}
		// For example, database sales, an empty collection and actions find and insert give
		// "sales.*: find, insert".
		return target + ": " + Joiner.on(", ").join(actions);
	}

	private static String formatPrivileges(List<Privilege> privileges) {
		List<String> texts = new ArrayList<String>();
		for (Privilege privilege : privileges) {
			texts.add(formatPrivilege(privilege));
		}
		// Privileges are joined with semicolons because each one already uses commas between its
		// actions.
		return Joiner.on("; ").join(texts);
	}

	private static Composite createRow(Composite parent, int columns) {
		Composite row = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		// Zero margins keep a row of controls aligned with the grid it sits in.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return row;
	}

	private static Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	private static Button check(Composite parent, String text, boolean selected) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(selected);
		return button;
	}

	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private static Table createTable(Composite parent, int style, String... columns) {
		Table table = new Table(parent, style | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String column : columns) {
			new TableColumn(table, SWT.NONE).setText(column);
		}
		// Packing right away sizes the still-empty columns to their headers.
		packColumns(table);
		return table;
	}

	private static void packColumns(Table table) {
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	private static void setEnabled(Composite composite, boolean enabled) {
		for (org.eclipse.swt.widgets.Control child : composite.getChildren()) {
			// The recursion disables the controls inside nested rows too, not only the rows
			// themselves.
			if (child instanceof Composite) {
				setEnabled((Composite) child, enabled);
			}
			child.setEnabled(enabled);
		}
	}
}
