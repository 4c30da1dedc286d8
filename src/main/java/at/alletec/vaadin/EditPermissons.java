/*
 * A modal window edits which user groups hold permissions on one domain, and which permissions
 * each group holds. The upper table has one row per group with a permissions entry and one
 * checkbox per available permission. The lower table lists the remaining groups. The up and down
 * buttons move selected groups between the two tables and set changeTables. restoreData either
 * resets the checkboxes or rebuilds both tables from the lists loaded when the form was built.
 * saveData compares the loaded state with the current tables and deletes, creates or updates
 * permission entries in one transaction.
 */
package at.alletec.vaadin;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateMap;
import at.alletec.domain.Domain;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class EditPermissons extends EditBase
	{
	private VerticalLayout			form;
	private Window				    permissionWin;
	private Domain					domain;
	private PermissionsComponent	permissionsComponent;
	private Table					permissionsTable;
	private Table					groupTable;
	/**
	 * Per group name in the upper table, the checkboxes of its row with their values as loaded;
	 * down and deleteData drop a group's entry here.
	 */
	private HashMap<String,RestorePermissions>		restoreMap;
	private String					tableRowId;
	private Button					up;
	private Button					down;
	/**
	 * Groups that had a stored permissions entry when the tables were built; saveData compares
	 * against this set.
	 */
	private HashSet<Group>			orgPermissionsSet;
	/**
	 * Groups currently shown in the upper table, keyed by name.
	 */
	private HashMap<String,Group>	actualGroupMap;
	/**
	 * Groups currently shown in the lower table, keyed by name.
	 */
	private HashMap<String,Group>	groupMap;
	/**
	 * Stored permissions entries as loaded, keyed by group name; rows added with up have no entry
	 * here.
	 */
	private HashMap<String,Permissions> permissionsMap;
	private List<Base>				permissionsList;
	private List<Base>				groupList;
	/**
	 * Set once rows have moved between the tables, so that discarding must rebuild them rather
	 * than reset the checkboxes.
	 */
	private boolean					changeTables;

	/**
	 * Holds three index-aligned lists (checkbox, value at add time, permission) for one table row.
	 * The checkboxes themselves hold the edited state.
	 */
	private static class RestorePermissions
		{
		private ArrayList<CheckBox>			checkList;
		private ArrayList<Boolean>			booleanList;
		private ArrayList<Permission>		permissionList;
		private Permissions					permissions;
		
		public RestorePermissions(Permissions permissions)
			{
			this.permissions = permissions;
			checkList = new ArrayList<CheckBox>();
			booleanList = new ArrayList<Boolean>();
			permissionList = new ArrayList<Permission>();
			}

		public void add( CheckBox box, Permission permission )
			{
			checkList.add(box);
			// Snapshots the value at the moment the row is built, which is what restore goes back
			// to.
			booleanList.add(box.getValue());
			permissionList.add(permission);
			}

		public void restore()
			{
			int index = 0;
			for( CheckBox box: checkList )
				{
				boolean b = booleanList.get(index);
				// Only differing boxes are set, so an unchanged box fires no value change event.
				if( box.getValue() != b )
					box.setValue(b);
				index++;
				}
			}

		public EnumSet<Permission> getPermissionEnumSet()
			{
			EnumSet<Permission> setPermissions = EnumSet.noneOf(Permission.class);
			int index = 0;
			for( CheckBox box: checkList )
				{
				if( box.getValue() )
							setPermissions.add(permissionList.get(index));
				index++;
				}
			return setPermissions;
			}

		/**
		 * ORs the right of every checked permission: checked rights 0x1 and 0x4 give a mask of
		 * 0x5.
		 */
		public long getPermissionsBinaryMask()
			{
			long mask = 0L;
			int index = 0;
			for( CheckBox box: checkList )
				{
				if( box.getValue() )
							mask |= permissionList.get(index).getRight();
				index++;
				}
			return mask;
			}

		public Permissions getPermissions()
			{
			return permissions;
			}
		}

	private Object[] createGroupTableRow( Group group )
		{
		String tmp = group.getDescription();
		if( tmp == null ) tmp = "";
		// The descriptions of the built-in groups are UI text ids.
		if( group.getHistId() < 0 ) tmp = windowManager.getUItext(tmp);
		return new Object[] { group.getName(), tmp };
		}
	
	/**
	 * Appends one row to the upper table, with the group name followed by a checkbox per available
	 * permission, and registers the row in restoreMap. Built-in guest (-2) and administrator (-1)
	 * rows show their fixed permission sets as read-only boxes with no listener.
	 */
	private void addPermissonsTableRow( Group group, Permissions permissions )
		{
		ArrayList<Object> olist = new ArrayList<Object>();
		olist.add(group.getName());
		// Built from the permissions passed in, before the built-in groups swap in a dummy, so
		// getPermissions returns the stored entry used by deleteData.
		RestorePermissions restore = new RestorePermissions(permissions);
		boolean readOnly = false;
		// built-in guest group
		if( group.getHistId() == -2 )
			{
			readOnly = true;
			permissions = Permissions.createDummy(domain, group, Permission.getGuestPermissions());
			}
		// built-in administrator group
		if( group.getHistId() == -1 )
			{
			readOnly = true;
			permissions = Permissions.createDummy(domain, group, Permission.getAdminPermissions());
			}
		// Same iteration order as the column setup in buildForm, so each box lands in its
		// permission's column.
		for( Permission m: Permission.getAvailablePermissions() )
			{
			CheckBox box = new CheckBox();
			box.setValue(permissions.getPermissions().contains(m));
			if( readOnly )
				box.setReadOnly(true);
			else
				addValueChangeListener(box);
			restore.add(box,m);
			olist.add(box);
			}
		// Group names are the item ids of both tables and the keys of every map, so two groups
		// with the same name share one entry.
		permissionsTable.addItem(olist.toArray(),group.getName());
		restoreMap.put(group.getName(), restore);
		}
	
	/**
	 * Resets all maps and fills both tables from permissionsList and groupList: each permissions
	 * entry adds an upper row, and every group without an entry goes to the lower table.
	 */
	private void buildTables( DAOiface dao ) throws Exception
		{
		restoreMap = new HashMap<String,RestorePermissions>();
		actualGroupMap = new HashMap<String,Group>();
		groupMap = new HashMap<String,Group>();
		orgPermissionsSet = new HashSet<Group>();
		permissionsMap = new HashMap<String,Permissions>();

		HashSet<Group> groupSet = new HashSet<Group>();
		for( Base b: groupList )
			groupSet.add((Group)b);
		
		for( Base b: permissionsList )
			{
			Permissions permissions = (Permissions)b;
			Group grp;
			// A positive group id is a stored group; zero or a negative id names a built-in group.
			if( permissions.getGroup() > 0 )
				grp = Group.load(dao,permissions.getGroup());
			else
				grp = Group.getBuildInGroup(permissions.getGroup());
			permissionsMap.put(grp.getName(), permissions);
			addPermissonsTableRow(grp, permissions);
			actualGroupMap.put(grp.getName(), grp);
			orgPermissionsSet.add(grp);
			// Leaves groupSet holding only the groups without a permissions entry.
			groupSet.remove(grp);
			}

		fixMainTableSizeAndSort(4);
		
		for( Group group: groupSet )
			{
			groupMap.put(group.getName(), group);
			groupTable.addItem( createGroupTableRow(group), group.getName());
			}
		fixTableSizeAndSort(groupTable,4);
		}

	private void buildForm() throws Exception
		{
		DAOiface dao = null;
		try
			{
			dao = DAO.getDAO();
			dao.beginTransaction();

			// Loaded once per window; restoreData rebuilds from these lists and does not reload
			// them.
			permissionsList = Base.loadEntities(dao,Permissions.class,domain.getHistId(), null, null);
			groupList = Base.loadEntities(dao,Group.class,null,false);
			Group.addBuildInGroups(groupList);
			form =  getMainLayout();
			form.setWidth("100%");
	
			if( domain != null )
				{
				form.addComponent(SharedComponents.createVSpacer(2));
				form.addComponent(new Label("<b>" + windowManager.getUItext("database") + "</b>: " + domain.getName(),ContentMode.HTML));
				form.addComponent(SharedComponents.createVSpacer(2));
				}
			
			permissionsTable = new Table();
			String tmp = windowManager.getUItext("group");
			permissionsTable.addContainerProperty(tmp, String.class,null);
			for( at.alletec.user.Permission m: Permission.getAvailablePermissions() )
				permissionsTable.addContainerProperty(m.name(),CheckBox.class,null);
			setMainTableProperties(permissionsTable,windowManager.getUItext("group"));
			form.addComponent(permissionsTable);

			groupTable = new Table();
			tmp = windowManager.getUItext("name");
			groupTable.addContainerProperty(tmp, String.class,null);
			tmp = windowManager.getUItext("description");
			groupTable.addContainerProperty(tmp, String.class,null);
			setTableProperties(groupTable,windowManager.getUItext("name"));
			fixTableSizeAndSort(groupTable,4);
			
			up = new Button();
			up.setEnabled(false);
			up.setIcon(MediaLoader.loadSystemPNGicon("arrowup"));
			windowManager.addButtonStyle(up);
			// Moves the selected lower-table groups up with fresh dummy permissions. Guest and
			// administrator get their fixed sets; other groups start with nothing checked.
			up.addClickListener(new Button.ClickListener()
				{
				public void buttonClick(Button.ClickEvent event)
					{
					try
						{
						@SuppressWarnings("unchecked")
						Collection<String> set = (Collection<String>)groupTable.getValue();
						
						for( String groupName: set )
							{
							Group group = groupMap.remove(groupName);
							Permissions permissions;
							if( group.getHistId() == -2 )
								permissions = Permissions.createDummy(domain, group, Permission.getGuestPermissions());
							else if( group.getHistId() == -1 )
								permissions = Permissions.createDummy(domain, group, Permission.getAdminPermissions());
							else
								permissions = Permissions.createDummy(domain, group, null);
							groupTable.removeItem(groupName);
							addPermissonsTableRow(group,permissions);
							actualGroupMap.put(group.getName(), group);
							}
						// A group moved down and up again is still in orgPermissionsSet, so
						// saveData updates its stored entry instead of creating a new one.
						changeTables = true;
						permissionsTable.sort();
						setButtons(true);
						}
					catch( Exception e )
						{
						SharedComponents.showStackTrace(e);
						}
					}
				});

			down = new Button();
			down.setEnabled(false);
			down.setIcon(MediaLoader.loadSystemPNGicon("arrowdown"));
			windowManager.addButtonStyle(down);
			// Moves the selected upper rows back to the lower table. With the restoreMap entry
			// gone, saveData deletes the stored entry for an originally present group.
			down.addClickListener(new Button.ClickListener()
				{
				public void buttonClick(Button.ClickEvent event)
					{
					try
						{
						@SuppressWarnings("unchecked")
						Collection<String> set = (Collection<String>)permissionsTable.getValue();
						
						for( String groupName: set )
							{
							Group group = actualGroupMap.remove(groupName);
							permissionsTable.removeItem(groupName);
							groupTable.addItem(createGroupTableRow(group), group.getName());
							groupMap.put(group.getName(), group);
							restoreMap.remove(group.getName());
							}
						changeTables = true;
						groupTable.sort();
						setButtons(true);
						}
					catch( Exception e )
						{
						SharedComponents.showStackTrace(e);
						}
					}
				});
		
			HorizontalLayout hlayout = new HorizontalLayout(SharedComponents.createLabel("<div style=\"padding-top:4px;width:138px\">" + windowManager.getUItext("availableGroups") + "</div>")
				,up,SharedComponents.createHSpacer(15),down);
			form.addComponent(SharedComponents.createVSpacer(3));	
			form.addComponent(hlayout);
			form.addComponent(SharedComponents.createVSpacer(3));
			form.addComponent(groupTable);
			
			buildTables(dao);
			
			// The down button is usable only while at least one upper row is selected; the lower
			// table's listener does the same for up.
			permissionsTable.addValueChangeListener(new Property.ValueChangeListener()
				{
				@SuppressWarnings("unchecked")
				public void valueChange(Property.ValueChangeEvent event)
					{
					Collection<String> set = (Collection<String>)permissionsTable.getValue(); 
					down.setEnabled(set.size() > 0);
					}
				});

			groupTable.addValueChangeListener(new Property.ValueChangeListener()
				{
				@SuppressWarnings("unchecked")
				public void valueChange(Property.ValueChangeEvent event)
					{
					Collection<String> set = (Collection<String>)groupTable.getValue(); 
					up.setEnabled(set.size() > 0);
					}
				});
			}
		catch( Exception e )
			{
			dao.rollback();
			throw e;
			}
		finally
			{
			dao.endTransaction();
			}
		}

	/**
	 * Enables the save and discard buttons on the first edit only; later changes find save already
	 * enabled.
	 */
	@Override
	public void addValueChangeListener(Property.ValueChangeNotifier notifier)
		{
		notifier.addValueChangeListener(new Property.ValueChangeListener()
			{
			public void valueChange(Property.ValueChangeEvent event)
				{
				if( !getSaveButton().isEnabled() )
					setButtons(true);
				}
			});
		}
	
	/**
	 * Without moved rows, every checkbox goes back to its snapshot. Otherwise both tables are
	 * cleared and rebuilt from the loaded lists, which also resets all maps.
	 */
	@Override
	protected void restoreData() throws Exception
		{
		if( !changeTables )
			{
			for( RestorePermissions r: restoreMap.values() )
				r.restore();	
			}
		else
			{
			groupTable.removeAllItems();
			permissionsTable.removeAllItems();
			new DAOtransaction()
				{
				public void doWork(DAOiface dao) throws Exception
					{
					buildTables(dao);
					}
				};
			changeTables = false;
			}
		// Runs after the restore, whose box changes have re-enabled the buttons through the value
		// change listener.
		setButtons(false);
		}

	/**
	 * Deletes the selected groups' stored entries at once, in their own transaction, rather than
	 * on save. It then resizes the table to its row count and writes that count to the group cell
	 * of the parent component.
	 */
	@Override
	protected void deleteData() throws Exception
		{
		try
			{
			// DAOtransaction runs doWork from its constructor, before its own fields are set, so
			// the selection is read here.
			@SuppressWarnings("unchecked")
			final Collection<String> set = (Collection<String>)permissionsTable.getValue();
			new DAOtransaction()
				{
				public void doWork(DAOiface dao) throws Exception
					{
					for( String groupName: set )
						{
						Permissions.delete(dao, WindowManager.getUser(), restoreMap.get(groupName).getPermissions());
						permissionsTable.removeItem(groupName);
						restoreMap.remove(groupName);
						}
					}
				};
			}
		catch( Exception e )
			{
			SharedComponents.showStackTrace(e);
			}
		permissionsTable.setPageLength(permissionsTable.size());
		permissionsComponent.getCell(tableRowId,windowManager.getUItext("groups")).setValue(Long.valueOf(permissionsTable.size()));
		}

	
	/**
	 * Looks up the domain by the parent table's row id; the window offers only save and discard
	 * buttons.
	 */
	public EditPermissons( String tableRowId, PermissionsComponent permissionsComponent )
		{
		super(permissionsComponent.getWindowManager(),EnumSet.of(ButtonType.SAVE,ButtonType.DISCARD),true);
		this.permissionsComponent = permissionsComponent;	
		this.tableRowId = tableRowId;
		domain = permissionsComponent.getDomainMap().get(tableRowId);
		windowManager = permissionsComponent.getWindowManager();
		}

	public void openWindow()
		{
		try
			{
			String tmp = windowManager.getUItext("database") + ": " + domain.getName();
			// Closing with unsaved changes asks for confirmation instead of closing.
			permissionWin = new Window(tmp)
				{
				@Override
				public void close()
				   {
				   if( checkChanges() )
				      SharedComponents.confirmDialog(windowManager.getUItext("discardChangesQuestion"), permissionWin);
				   else
				      super.close();
				   }
				};
			permissionWin.setWidth("645px");
			permissionWin.setHeight("300px");
			permissionWin.setResizable(true);
			permissionWin.setDraggable(true);
			permissionWin.setModal(true);
			buildForm();
			AbstractComponent ac;
			// With the Valo theme the form is the content directly; otherwise it is wrapped in a
			// full-size Panel.
			if( windowManager.isValoTheme() )
				ac = form;
			else
				{
				Panel p = new Panel();
				p.setContent(form);
				p.setSizeFull();
				ac = p;
				}
			permissionWin.setContent(ac);
			UI.getCurrent().addWindow(permissionWin);
			}
		catch( Exception e )
			{
			SharedComponents.showStackTrace(e);
			}
		}
	
	@Override
	protected void saveData()
		{
		try
			{
			DAOiface dao = null;
			try
				{
				dao = DAO.getDAO();
				dao.beginTransaction();

				// First deletes the entries of originally present groups that are no longer in the
				// upper table.
				for( Group g: orgPermissionsSet )
					{
					Group grp = actualGroupMap.get(g.getName());
					if( grp == null )
						{
						Permissions p = permissionsMap.get(g.getName());
						Permissions.delete(dao,WindowManager.getUser(),p);
						}
					}

				for( Group g: actualGroupMap.values() )
					{
					RestorePermissions rp = restoreMap.get(g.getName());
					// New groups get an entry from the checked set; existing ones have only their
					// mask rewritten from the checkboxes.
					if( !orgPermissionsSet.contains(g) )
						Permissions.create(dao, WindowManager.getUser(), domain, g, rp.getPermissionEnumSet());
					else
						{
						UpdateMap map = getUpdateMap(Permissions.Fields.class);
						map.addLong(Permissions.Fields.permissionsMask,rp.getPermissionsBinaryMask());
						Base.update(dao, WindowManager.getUser(), permissionsMap.get(g.getName()), map);
						}
					}
				// The count changes only if additions and removals differ: removing one group and
				// adding another leaves 3 and 3, so the cell is left alone.
				if( orgPermissionsSet.size() != actualGroupMap.size() )
					permissionsComponent.getCell(tableRowId,windowManager.getUItext("groups")).setValue(Long.valueOf(actualGroupMap.size()));
				setButtons(false);
				permissionWin.close();
				// Runs after the window has closed but inside the same try, so a failure here
				// still rolls the transaction back.
				at.alletec.user.SecurityManager.removePermissions(domain.getHistId());
				}
			catch( Exception e )
				{
				dao.rollback();
				throw e;
				}
			finally
				{
				dao.endTransaction();
				}
			}
		catch( Exception e )
			{
			SharedComponents.showStackTrace(e);
			}
		}
	}
