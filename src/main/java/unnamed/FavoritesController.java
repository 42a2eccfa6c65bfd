package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FavoritesController extends ScreenState implements StepListener
{
	public static String syncFailedMessage = "Failed to synchronize with server.";
	public static String addressSavedMessage = "Address has been saved successfully.";
	public static String noRecentPlacesMessage = "There are no recent places stored.";

	public static Object favoriteKey = new Object();
	public static Object categoryKey = new Object();
	public static Object categoryNameKey = new Object();
	public static Object labelKey = new Object();
	public static Object recentKey = new Object();
	public static int maxItems = 500;
	public static final String[] favoriteMenuLabels = { "View", "Rename", "Delete" };
	public static final int[] favoriteMenuIds = { 1225, 1226, 1227 };
	public static final String[] recentMenuLabels = { "Save To Favorites", "Delete" };
	public static final int[] recentMenuIds = { 1234, 1235 };

	public PlaceSearcher store;
	private AlertForm listScreen;
	private Vector allItems;
	private Vector visibleItems;
	private Vector selectedCategories;
	private Vector previousItems;
	private String filterText;
	public boolean favoritesMode;

	public int mode;
	private String findText = "";

	/**
	* 
	* <p>
	* Creates new controller with provided parent.
	* </p>
	*/
	public FavoritesController(ScreenState parent)
	{
		super(parent);
		this.store = new PlaceSearcher(this);
	}

	/**
	*
	* <p>
	* Changes the controller's operation mode.
	* </p>
	*/
	public void changeMode(int mode, Object input)
	{
		this.mode = mode;

		switch(mode)
		{
		// Modes 1 and 0 share this branch, and the mode number alone decides between the recent
		// list and the favorites list.
		case 1: // show list of recent places
		case 0: // show list of favorites
			this.favoritesMode = mode == 0;
			this.showMainMenu();
			break;

		case 2: // create a favorite from the provided item
			this.favoritesMode = true;
			FavoritePlace entry = null;

			if(input instanceof PoiRatingInfo)
			{
				PoiRatingInfo poi = (PoiRatingInfo)input;
				entry = Dispatcher.newGroupFromLink(poi, true);
			}

			else if(input instanceof Location)
			{
				Location stopPoint = (Location)input;
				entry = Dispatcher.newGroupFromPlace(stopPoint, true);
			}

			else if(input instanceof FavoritePlace)
			{
				entry = Dispatcher.resetGroup((FavoritePlace)input);
			}

			// A new favorite starts with only the all-favorites tag. Categories are added later
			// from screen 41.
			entry.tags = new Vector();
			entry.tags.addElement(CodeTable.allFavoritesName);
			this.store.put(favoriteKey, entry);
			this.openScreen(40);
			break;

		case 3: // show favorite screen with provided user favorite
			this.favoritesMode = true;
			this.store.put(favoriteKey, input);
			this.openScreen(40);
			break;

		case 4: // show uncategorized favorites, synchronizing first if needed
			this.favoritesMode = true;
			// Until a sync has completed, the list is requested from the server first. onItemEvent
			// then shows the uncategorized favorites when the result arrives.
			if(!Dispatcher.dirty)
			{
				ScreenState.showLoading(0, "Syncing ", null);
				this.store.refresh();
			}

			else
			{
				this.showUncategorized();

			}
			break;

		case 5: // show list of favorites with the option to create a new one
			this.favoritesMode = true;
			this.showMainMenu();
			break;
		}
	}

	/**
	*
	* <p>
	* Creates the display objects for the specified alert ID.
	* </p>
	*/
	public Displayable createScreen(int resource)
	{
		// Only the four list screens get a paged form. Screens 37, 39 and 40 use the default form.
		if(resource == 30 || resource == 41 || resource == 38 || resource == 43)
		{
			this.listScreen = new AlertForm(true, 4);

			// The page size is the number of rows that fit between the margins. For example, a 320
			// high screen with 40 top and 40 bottom margin and 30 high rows gives 240 / 30 = 8
			// rows. Integer division drops a partial row.
			int width = UiHelper.renderer.screenHeight - UiHelper.renderer.topMargin - UiHelper.renderer.bottomMargin;
			int pageSize = width / UiHelper.renderer.rowHeight;
			this.listScreen.setPageSize(pageSize);
		}

		else
		{
			this.listScreen = new AlertForm();
		}

		this.listScreen.listener = this;
		// selectedIndex holds the screen resource id, not a row. handleExtraCommand reads it back
		// to dispatch commands to the screen that raised them.
		this.listScreen.selectedIndex = resource;
		this.listScreen.setLeftCommand(2);

		if(resource == 41)
		{
			this.listScreen.setRightCommand(46);
		}

		else if(resource == 30 || favoritesMode && resource == 43 || resource == 38)
		{
			this.listScreen.setRightCommand(50);
		}
		
		else
		{
			this.listScreen.setRightCommand(4);
		}

		switch(resource)
		{
		case 30: // show list of user favorites
			this.showFavoritesList("Favorites", true);
			AppInfo.showSharedNotice(this.listScreen);
			break;

		case 37: // show empty category alert
			String title = ((PacketHeader)this.store.get(categoryKey)).label;
			GameScreen alert = AppInfo.createForm(resource, title, "There are no favorites saved in this category.", -1, 2, this, null, 3);
			return alert;

		case 38: // show list of provided category
			String category = ((PacketHeader)this.store.get(categoryKey)).label;
			this.showFavoritesList(category, false);
			break;

		case 39: // show favorite category screen
			String oldCategoryName = "";
			PacketHeader oldCategory = (PacketHeader)this.store.get(categoryKey);

			if(oldCategory != null)
			{
				oldCategory = (PacketHeader)this.store.get(categoryKey);
				oldCategoryName = oldCategory.label;
			}

			this.listScreen.setTitle("Category Name");
			this.listScreen.setLeftCommand(3);
			this.listScreen.setRightCommand(32);
			this.listScreen.addTextField("Category Name:", oldCategoryName, 4, 52);
			this.listScreen.addButton("Save", 32, 4);
			break;

		case 40: // show favorite screen
			FavoritePlace place = (FavoritePlace)this.store.get(favoriteKey);

			if (mode == 2 || mode == 5)
			{
				this.listScreen.setTitle("Create Favorite" );
			}

			else
			{
				this.listScreen.setTitle("Edit Favorite" );
			}

			// A label already in labelKey takes precedence over the place's own label. This keeps
			// text the user typed when the screen is rebuilt after visiting the category list or
			// the address editor. Every path that leaves screen 40 for good removes labelKey.
			String label = (String)this.store.get(labelKey);

			if (label == null)
			{
				label = place.label;
				this.store.put(labelKey, label);
			}

			String categories = "";
			this.selectedCategories = Dispatcher.getMembersExceptDefault(place);

			if (this.selectedCategories.size() == 0)
			{
				categories = "None";
			}

			else
			{
				for (int i = 0; i < this.selectedCategories.size(); i++)
				{
					String name = (String)this.selectedCategories.elementAt(i);
					categories += name;

					if (i != this.selectedCategories.size() - 1)
					{
						categories += ",";
					}
				}
			}

			Location location = null;

			if(place.kind == 0 || place.kind == 2)
			{
				location = place.poi.poi.address;
			}

			else if(place.kind == 1 || place.kind == 3)
			{
				location = place.stopPoint;
			}

			// show the street address if there is one, otherwise the coordinates
			if(location.address != null && location.address.length() != 0 || (location.city != null && location.city.length() != 0))
			{
				this.listScreen.addField("Address:", location.name, location.address + "," + location.city + " " + location.region, 31, 1237);
			}

			else 
			{
				// Both coordinates are shown with five digits after the decimal point, so 12345678
				// becomes "123.45678". Values near zero are padded and keep their sign.
				String latitude = formatE5(location.latitudeE5);
				String longitude = formatE5(location.longitudeE5);
				this.listScreen.addField("Address:", latitude + " , " + longitude, "", 31, 1237 );
			}

			this.listScreen.addField("Category:", categories, 31, 1236);
			int nLabel = 0;

			// add a textfield to edit the label
			this.listScreen.addTextField("Label:", label, 4, 52 );
			this.listScreen.getItem(2).editor.multiline = true;
			this.listScreen.getItem(2).focusable = true;
			this.listScreen.addButton("Save", 4, 32, false );

			if(label != null && label.length() > 0)
			{
				this.listScreen.focus(3) ;
			}

			break;

		case 41: // show list of categories
			Object fav = this.store.get(favoriteKey);
			this.listScreen.setTitle("Categories");

			// add link to create category
			this.listScreen.addItem(UiHelper.config.createIconId, UiHelper.config.createIconAltId, "Create New", 4, 1229);

			this.allItems = Dispatcher.getMarks();
			this.visibleItems = this.allItems;

			for(int i = 0; i < this.allItems.size(); i++)
			{
				int imageId = 0;
				PacketHeader p = (PacketHeader)this.allItems.elementAt(i);
				boolean isSelected = false;

				for (int j = 0; j < this.selectedCategories.size(); j++)
				{
					String selected = (String)this.selectedCategories.elementAt(j);
					if( p.label.equalsIgnoreCase(selected) )
					{
						imageId = UiHelper.config.selectedIconId;
						isSelected = true;
						break;
					}
				}

				if (!isSelected)
				{
					imageId = UiHelper.config.unselectedIconId;
				}

				// List commands are encoded as 100 plus the item's position in the list. With
				// maxItems at 500, the range 100..599 is kept free of other command ids, and the
				// handlers below decode it the same way.
				int param1 = 100 + i;
				String param2 = p.label;
				this.listScreen.addItem(imageId, imageId, param2, -1, param1 );
			}

			this.listScreen.addFindField("Find:", "", 52);
			this.listScreen.setFindEnabled(true);
			this.filterText = "";

			this.listScreen.focus(0);
			break;

		case 43: // show recent places
			this.showRecentPlaces();
			AppInfo.showSharedNotice(this.listScreen);
			break;
		}

		return this.listScreen;
	}

	/**
	* 
	* <p>
	* Notifies the controller about command selected on an alert.
	* </p>
	*/
	public void handleExtraCommand(GameScreen alert, int command)
	{
		super.handleExtraCommand(alert, command);
		int resource = alert.selectedIndex;

		if(alert instanceof AlertForm) this.listScreen = (AlertForm)alert;

		if(command == 66 || command == 233 || command == 212 || command == 213 || command == 214 || command == 67 || command == 69 || command == 70 || command == -132)
		{
			// pass the event to the parent controller
			this.parent.handleExtraCommand(alert, command);
		}

		// find text changed, filter the list
		else if(command == -100 && resource != 39 && resource != 40)
		{
			String text = this.listScreen.getFindText();

			// The list is filtered again only when the find text really changed, ignoring case.
			// This avoids a rebuild on every key event that leaves the text the same. Filtering
			// runs through RetryTask, which calls back into handle.
			if (text != null && !text.equalsIgnoreCase(this.filterText))
			{
				this.filterText = text;
				int commandId = 2;

				if (favoritesMode)
				{
					commandId = 0;
				}

				RetryTask.submit(this, commandId);
			}
		}

		// handle command to close current alert
		else if(command == 2)
		{
			// reload the favorite's categories when leaving the category list
			if (resource == 41)
			{
				// Leaving the picker without confirming reloads the categories from the stored
				// favorite, which discards toggles made in the picker.
				this.selectedCategories = Dispatcher.getMembersExceptDefault((FavoritePlace)this.store.get(favoriteKey));
			}

			this.popScreen();

			Displayable item = DisplayManager.current();

			if(item instanceof AlertForm)
			{
				AlertForm form = (AlertForm)item;
				int nextResource = form.selectedIndex;

				if (form.listener == this)
				{
					// When UserStore.dirty is set, a list screen being returned to is rebuilt so
					// it shows the changes. Opening a place resets the flag, so only edits made
					// after that point cause a rebuild.
					if(UserStore.dirty)
					{
						if(nextResource == 30 || nextResource == 38 || nextResource == 43)
						{
							this.popAndOpen(1, nextResource);
						}
					}

					else if (resource == 38 && nextResource == 30)
					{
						this.allItems = Dispatcher.getMarksByGroup(CodeTable.allFavoritesName);
						this.visibleItems = this.previousItems;
					}
				}
			}

			ScreenState.flushDisplay();
		}

		else if(command == 3)
		{
			if (resource == 39 || resource == 40)
			{
				if (resource == 40)
				{
					this.store.remove(labelKey);
					this.clearStack();
					this.parent.onChildEvent(this, 4);
					ScreenState.flushDisplay();
				}

				else
				{
					this.popAndFlush();
				}
			}

			else
			{
				// pass the event to the parent controller
				this.store.stop();
				this.listScreen.dismissAlert();
				this.parent.handleExtraCommand(this.listScreen, command);
				ScreenState.flushDisplay();
			}
		}

		else
		{
			switch(resource)
			{
			case 30:
				this.handleFavoriteMenu(command);
				break;

				// show list of provided category
			case 38:
				this.handleItemAction(command, true);
				break;

			case 39: // show favorite category screen
				this.handleCategoryEdit(command);
				break;

			case 40:
				this.handleLabelEdit(command);
				break;

			case 41: // show list of categories
				if (command == 1229)
				{
					this.store.remove(categoryKey);
					this.openScreen(39);
				}

				else if (command >= 100 && command < 100 + maxItems)
				{
					if (this.visibleItems == null) 
					{
						return;
					}

					else if (this.visibleItems.isEmpty())
					{
						return;
					}

					// The id is decoded against visibleItems, not allItems. refreshItems rebuilds
					// the rows from the filtered vector with fresh 100+i ids, so after a find,
					// position 0 is the first match, not the first category overall.
					PacketHeader category = (PacketHeader)this.visibleItems.elementAt(command - 100);

					// check category is selected or not
					boolean updateImage = false;
					String selected = null;
					int j = 0;

					for(j = 0; j < this.selectedCategories.size(); j++)
					{
						selected = (String)this.selectedCategories.elementAt(j);

						if(selected.equalsIgnoreCase(category.label))
						{
							updateImage = true;
							break;
						}
					}

					ImageItem selectedItem = this.listScreen.getSelectedItem();

					if(updateImage)
					{
						// Picking a category toggles it. An already selected category is removed
						// by its position j, and any other category is added.
						this.selectedCategories.removeElementAt(j);

						if( selectedItem != null ) selectedItem.setIcons(UiHelper.config.unselectedIconId, UiHelper.config.unselectedIconId);
					}

					else
					{
						// category is not selected, select it
						Dispatcher.insertSortedString(category.label, this.selectedCategories);

						if( selectedItem != null ) selectedItem.setIcons(UiHelper.config.selectedIconId, UiHelper.config.selectedIconId);
					}
				}

				else if(command == 46)
				{
					FavoritePlace fav = (FavoritePlace)this.store.get(favoriteKey);
					// Confirming the picker replaces the favorite's tags with the current
					// selection, then reopens the edit screen so the category row is rebuilt.
					fav.tags = this.selectedCategories;
					Dispatcher.insertSortedString(CodeTable.allFavoritesName, fav.tags);
					this.popAndOpen(2, 40);
				}

				break;

			case 43:
				this.handleItemAction(command, false);
				break;
			}
		}
	}

	/**
	* 
	* <p>
	* Notifies the controller about the result of a synchronization with the server.
	* </p>
	*/
	public void onItemEvent(Alert alert, int event)
	{
		switch(event)
		{
		case 1:
			Dispatcher.dirty = true;

			// In mode 4 no list screen was opened before the sync, so nothing is popped. The other
			// modes replace their list screen with a fresh main menu.
			if(this.mode == 4)
			{
				this.showUncategorized();
			}

			else
			{
				this.popScreen();
				this.showMainMenu();
			}
			break;

		case 2:
			if(this.mode == 4)
			{
				this.showUncategorized();
			}

			else
			{
				this.popScreen();
				this.showMainMenu();
			}
			// On failure the list is still rebuilt from local data before the message is
			// shown.
			ScreenState.showMessage(syncFailedMessage);
			break;
		}
	}

	/**
	* 
	* <p>
	* Navigates to proper screen depending on current mode when user comes back to Favorites page from
	* other page. If mode is Favorites mode, user will be taken to Favorites page, otherwise will be taken
	* to Recent Places page.
	* </p>
	*/
	private void showMainMenu()
	{
		if(this.favoritesMode)
		{
			this.openScreen(30);
		}

		else
		{
			Vector recentPlaces = Dispatcher.getGroups();
			this.openScreen(43);

			// The message is shown after the screen is opened, so it appears over the empty recent
			// list.
			if(recentPlaces.size() == 0)
			{
				ScreenState.showMessage(noRecentPlacesMessage);
			}
		}	
	}

	/**
	* 
	* <p>
	* Shows the list of favorites of the uncategorized category.
	* </p>
	*/
	private void showUncategorized()
	{
		PacketHeader category = new PacketHeader();
		category.label = CodeTable.uncategorizedName;
		this.store.put(categoryKey, category);
		this.openScreen(38);
	}

	/**
	* 
	* <p>
	* Puts the list of recent places in the alert.
	* </p>
	*/
	private void showRecentPlaces()
	{
		this.listScreen.setTitle("Recent Places");

		// load recent places
		this.allItems = Dispatcher.getGroups();
		this.visibleItems = this.allItems;
		this.listScreen.searchEnabled = false;

		// add link to refresh recent places 
		this.listScreen.addItem(UiHelper.config.refreshIconId, UiHelper.config.refreshIconAltId, "Refresh Recent Places", 4, 1233);
		this.appendItems(this.listScreen, this.allItems, false);

		for(int i = 0; i < recentMenuLabels.length; i++)
		{
			this.listScreen.addMenuItem(recentMenuLabels[i], recentMenuIds[i]);
		}

		this.listScreen.checkable = true;
		this.listScreen.selectable = true;
		this.listScreen.addFindField("Find:", this.findText, 52);
		this.listScreen.setFindEnabled(true);
		this.filterText = "";

		this.listScreen.focus(0);
	}

	/**
	* 
	* <p>
	* Puts a list of favorites in the alert.
	* @param title the list title
	* @param showFrom true to list all favorites, false to list the favorites of the stored category
	* </p>
	*/
	private void showFavoritesList(String title, boolean showFrom)
	{
		PacketHeader category = null;
		boolean uncategorized = false;

		// load favorites
		if(showFrom)
		{
			this.allItems = Dispatcher.getMarksByGroup(CodeTable.allFavoritesName);
		}

		else
		{
			category = (PacketHeader)this.store.get(categoryKey);
			this.allItems = Dispatcher.getMarksByGroup(category.label);
			uncategorized = category.label.equalsIgnoreCase(CodeTable.uncategorizedName); 
		}

		this.visibleItems = this.allItems;
		this.listScreen.searchEnabled = false;

		if(showFrom)
		{
			// add link to create new favorite
			if(this.mode == 5)
			{
				this.listScreen.addItem(UiHelper.config.createIconId, UiHelper.config.createIconAltId, "Create New Favorite", 4, 1238);
			}

			// add link to refresh favorites 
			this.listScreen.addItem(UiHelper.config.refreshIconId, UiHelper.config.refreshIconAltId, "Refresh Favorites", 4, 1232);
		}

		if(this.allItems != null && this.allItems.size() > 0)
		{
			this.appendItems(this.listScreen, this.allItems, uncategorized);

			for(int i = 0; i < favoriteMenuLabels.length; i++)
			{
				this.listScreen.addMenuItem(favoriteMenuLabels[i], favoriteMenuIds[i]);
			}

			this.listScreen.checkable = true;
			this.listScreen.selectable = true;
		}

		this.listScreen.addFindField("Find:", this.findText, 52);
		this.listScreen.setFindEnabled(true);

		// The list scrolls only when it holds more than one row.
		if (listScreen.getItemCount() > 1)
		{
			listScreen.scrollable = true;
		}
		else
		{
			listScreen.scrollable = false;
		}

		this.listScreen.setTitle(title);
		this.listScreen.focus(0);
	}

	/**
	* 
	* <p>
	* Adds the categories and places of the provided list to the alert.
	* @param com defines whether the "From" line of shared places should be displayed or not
	* </p>
	*/
	private void appendItems(AlertForm alert, Vector items, boolean com) 
	{
		for(int i = 0; i < items.size(); i++)
		{
			Object data = items.elementAt(i);		

			if(data instanceof PacketHeader)
			{
				PacketHeader category = (PacketHeader)data;

				if(category.label.equalsIgnoreCase(CodeTable.uncategorizedName))
				{
					alert.addItem(UiHelper.config.itemIconId, UiHelper.config.itemIconAltId, category.label + "%%", 4, 100 + i);
				}

				else if (alert.selectedIndex == 41)
				{
					// check category is selected or not
					int nImageIndex = 0;
					boolean isSelected = false;

					for (int j = 0; j < this.selectedCategories.size(); j++)
					{
						String selected = (String)this.selectedCategories.elementAt(j);
						if( category.label.equalsIgnoreCase(selected) )
						{
							nImageIndex = UiHelper.config.selectedIconId;
							isSelected = true;
							break;
						}
					}

					if (!isSelected)
					{
						nImageIndex = UiHelper.config.unselectedIconId;
					}

					// On the category picker, rows show selected or unselected icons matching
					// selectedCategories, using the same case-insensitive comparison as
					// createScreen.
					alert.addItem(nImageIndex, nImageIndex, " " + category.label + "%%", 46, 46);
					alert.markItem(8, 100 + i);
				}

				else
				{
					alert.addItem( UiHelper.config.itemIconId, UiHelper.config.itemIconAltId, category.label + "%%", 44, 100 + i);
				}	
			}	

			else if(data instanceof FavoritePlace)
			{
				FavoritePlace place = (FavoritePlace)data;
				String comment = null;

				// The "From" subtitle is used only when the caller asks for it and the place
				// records a non-empty sharing user.
				if(com && place.sharedFromUser != null && !place.sharedFromUser.equals(""))
				{
					comment = "From " + place.sharedFromUser + " " + place.sharedFromPtn;
				}

				boolean poiAdded = false;

				if (place.kind == 0 || place.kind == 2)
				{
					PoiRatingInfo poi = place.poi;

					// places with a not yet rated poi are added as different items
					if (poi.ratingEnabled && !poi.hasUserRated)
					{
						if (comment != null)
						{
							alert.addItem( favoritesMode ? UiHelper.config.viewIconId : -1, favoritesMode ? UiHelper.config.viewIconAltId : -1, place.label + "%% " + PlaceSearcher.describe(place), favoritesMode ? -1 : 44, 100 + i, comment );
						}

						else
						{
							alert.addItem( favoritesMode ? UiHelper.config.viewIconId : -1, favoritesMode ? UiHelper.config.viewIconAltId : -1, place.label + "%% " + PlaceSearcher.describe(place), favoritesMode ? -1 : 44, 100 + i );
						}

						poiAdded = true;
					}
				}

				if (!poiAdded)
				{
					if (comment != null)
					{
						alert.addItem( favoritesMode ? UiHelper.config.viewIconId : -1, favoritesMode ? UiHelper.config.viewIconAltId : -1, place.label + "%% " + PlaceSearcher.describe( place ), favoritesMode ? -1 : 44, 100 + i, comment );
					}

					else
					{
						alert.addItem( favoritesMode ? UiHelper.config.viewIconId : -1, favoritesMode ? UiHelper.config.viewIconAltId : -1, place.label + "%% " + PlaceSearcher.describe( place ), favoritesMode ? -1 : 44, 100 + i );
					}
				}
			}
		}
	}

	/**
	* 
	* <p>
	* Rebuilds the alert's list from the provided items.
	* @param items
	* </p>
	*/
	private synchronized void refreshItems(Vector items)
	{
		// offset counts the fixed action rows placed before the data rows. This lets
		// setSelectedIndex(offset) land on the first place or category, for example offset 2 on
		// screen 30 in mode 5.
		int offset = 0;
		PacketHeader category = (PacketHeader)this.store.get(categoryKey);
		boolean uncategorized = category != null && category.label.equalsIgnoreCase(CodeTable.uncategorizedName);
		this.visibleItems = items;

		this.listScreen.clearItems();
		this.listScreen.clearFooter();

		Widget item = null;
		int resource = this.listScreen.selectedIndex;

		if(resource == 41)
		{
			offset++;
			item = this.listScreen.addItem(UiHelper.config.createIconId, UiHelper.config.createIconAltId, "Create New", 4, 1229);
		}

		else if(resource == 30)
		{
			if(this.mode == 5)
			{
				offset++;
				this.listScreen.addItem(UiHelper.config.createIconId, UiHelper.config.createIconAltId, "Create New Favorite", 4, 1238);
			}
		
			offset++;
			item = this.listScreen.addItem(UiHelper.config.refreshIconId, UiHelper.config.refreshIconAltId, "Refresh Favorites", 4, 1232);
		}

		else if(resource == 43)
		{
			offset++; 
			item = this.listScreen.addItem(UiHelper.config.refreshIconId, UiHelper.config.refreshIconAltId, "Refresh Recent Places", 4, 1233);
		}

		// When nothing is left, the right command is cleared and focus stays on the action row if
		// there is one, so the empty list offers no item command.
		if(items != null && items.size() > 0)
		{
			this.appendItems(this.listScreen, items, uncategorized);
			this.listScreen.setRightCommand(resource == 41 ? 46 : 50);
			this.listScreen.focus(offset);

			if(item != null)
			{
				item.focusable = true;
			}
		}

		else
		{
			if(item != null)
			{
				item.focusable = true;
				this.listScreen.focus(0);
			}

			this.listScreen.setRightCommand(-1);
		}
		((GameScreen)this.listScreen).requestRepaint();
	}

	/**
	* 
	* <p>
	* Handles a command on a list of favorites of a category or on the recent places list.
	* </p>
	*/
	private void handleItemAction(int command, boolean favoritesOnly)
	{
		// show selected place
		if(command >= 100 && command < 100 + maxItems)
		{
			FavoritePlace place = (FavoritePlace)this.visibleItems.elementAt(command - 100);

			if(favoritesOnly)
			{
				this.store.put(favoriteKey, place);
			}

			else
			{
				this.store.put(recentKey, place);
			}

			// The flag is cleared before the parent shows the place, so later changes can be
			// detected when this list is returned to.
			UserStore.dirty = false;
			this.parent.onChildEvent(this, 0);
			return;
		}

		else if(command == 1233)
		{
			ScreenState.showLoading(0, "Syncing ", null);
			this.store.refresh();
		}

		// remove selected item
		else if(command == 50 && favoritesOnly)
		{
			this.confirmRemoveFavorite();
		}

		else if(command == -112)
		{
			FavoritePlace place = (FavoritePlace)this.store.get(favoritesOnly ? favoriteKey : recentKey);

			if(favoritesOnly)
			{
				Dispatcher.removeGroup(place);
			}

			else
			{
				Dispatcher.removeGroupMatch(place);
			}

			// The position is read before the list is rebuilt. If the removed row was the last
			// one, the selection moves up one row; otherwise it stays on the row that moved into
			// its place.
			int itemIndex = this.listScreen.getSelectedPosition();
			this.allItems.removeElement(place);
			this.visibleItems.removeElement(place);
			this.refreshItems(this.visibleItems);

			if(this.visibleItems.size() <= itemIndex)
			{
				this.listScreen.setSelectedPosition(itemIndex - 1);
			}

			else
			{
				this.listScreen.setSelectedPosition(itemIndex);
			}
		}

		else if(command == 1234 || command == 1235)
		{
			ImageItem item = this.listScreen.getSelectedItem();

			if(item == null) return;

			// find selected place
			int index = item.index - 100;
			boolean found = false;
			FavoritePlace place = null;

			// The row's id is checked against visibleItems. Action rows such as Refresh give a
			// negative index and are ignored.
			if(index >= 0 && index < this.visibleItems.size())
			{
				Object object = this.visibleItems.elementAt(index);

				if(object instanceof FavoritePlace)
				{
					place = (FavoritePlace)object;
					this.store.put(recentKey, place);
					found = true;	
				}
			}

			if(!found) return;

			if(command == 1234)
			{
				// allow user to save place to favorites
				FavoritesController favorite = new FavoritesController(this);
				// a copy, as the editor resets the place it gets and this list still shows it
				favorite.changeMode(2, FavoritePlace.fromRecord(place.toRecord()));
			}

			else if(command == 1235)
			{
				// prompt for removal
				int[] commandIds = { 64, 65 };	
				int[] actionIds = { -112, -114 };
				String message = "Do you want to remove " + place.label + "?";
				ScreenState.showOverlay(message, commandIds, actionIds, false);	
			}
		}	
	}

	/*
	* 
	* <p>
	* Show a confirmation dialog for removing favorite.
	* </p>
	*/
	private void confirmRemoveFavorite()
	{
		ImageItem item = this.listScreen.getSelectedItem();

		// With no row selected nothing is stored and no prompt is shown.
		if(item == null) return;

		// find selected favorite place
		int index = item.index - 100;
		boolean found = false;
		FavoritePlace place = null;

		if(index >= 0 && index < this.visibleItems.size())
		{
			Object object = this.visibleItems.elementAt(index);

			if(object instanceof FavoritePlace)
			{
				place = (FavoritePlace)object;
				this.store.put(favoriteKey, place);	
				found = true;	
			}
		}

		if(!found) return;

		// prompt for removal
		int[] commandIds = { 64, 65 };	
		int[] actionIds = { -112, -114 };
		String message = "Do you want to remove " + place.label + "?";
		ScreenState.showOverlay(message, commandIds, actionIds, false);	
	}

	/**
	* 
	* <p>
	* Handles a command on the main favorites list.
	* </p>
	*/
	private void handleFavoriteMenu(int command)
	{
		// show selected category or favorite
		if( command >= 100 && command < 100 + maxItems )
		{
			int index = command - 100;

			// find selected favorite
			if(index >= 0 && index < this.visibleItems.size())
			{
				Object object = this.visibleItems.elementAt(index);

				if(object instanceof PacketHeader)
				{
					PacketHeader category = (PacketHeader)object;
					this.store.put(categoryKey, category);
					UserStore.dirty = false;
					Vector items = Dispatcher.getMarksByGroup(category.label);
								
					// An empty category opens the notice screen 37 instead of an empty list.
					if(items.size()<=0)
					{
						// display empty screen
						this.openScreen(37);
						return;
					}

					// The main list is saved here so that going back from the category list can
					// restore it.
					this.previousItems = this.visibleItems;
					this.openScreen(38);
				}

				else if(object instanceof FavoritePlace)
				{
					FavoritePlace place = (FavoritePlace)object;
					this.store.put(favoriteKey, place);
					UserStore.dirty = false;
					this.parent.onChildEvent(this, 0);
				}
			}
		}

		else if(command == 50)
		{
			this.confirmRemoveFavorite();
		}

		// remove selected favorite
		else if(command == -112)
		{
			int itemIndex = this.listScreen.getSelectedPosition();
			FavoritePlace place = (FavoritePlace)this.store.get(favoriteKey);
			Dispatcher.removeGroup(place);
			this.allItems.removeElement(place);
			this.visibleItems.removeElement(place);
			this.refreshItems(this.visibleItems);

			if(this.visibleItems.size() <= itemIndex)
			{
				this.listScreen.setSelectedPosition(itemIndex - 1);
			}

			else
			{
				this.listScreen.setSelectedPosition(itemIndex);
			}
		}

		// category menu: view, rename, delete
		else if(command == 1225 || command == 1226 || command == 1227)
		{
			ImageItem item = this.listScreen.getSelectedItem();

			if(item == null) return;

			// The main list is saved before the category menu acts, for the same restore on
			// return.
			this.previousItems = this.visibleItems;

			// find selected category
			int index = item.index - 100;
			boolean found = false;

			if(index >= 0 && index < this.visibleItems.size())
			{
				Object object = this.visibleItems.elementAt(index);

				if(object instanceof PacketHeader)
				{
					PacketHeader category = (PacketHeader)object;
					this.store.put(categoryKey, category);
					found = true;	
				}
			}

			if(!found) return;

			if(command == 1226)
			{
				// show category name screen
				this.openScreen(39);
			}

			else if(command == 1225)
			{
				// show favorites of the category
				PacketHeader category = (PacketHeader)this.store.get(categoryKey);
				Vector items = Dispatcher.getMarksByGroup(category.label);
				if(items.size() != 0)
				{
					this.openScreen(38);
				}

				else
				{
					// display empty screen
					this.openScreen(37);
				}
			}

			else if(command == 1227)
			{
				// prompt for removal
				int[] commandIds = {52, 53, 49};
				int[] actionIds = { 1231, 1230, -107};
				String message = "What would you like to delete?";
				ScreenState.showOverlay(message, commandIds, actionIds, false);
			}
		}

		// remove selected user category
		else if(command == 1231 || command == 1230)
		{
			PacketHeader category = (PacketHeader)this.store.get(categoryKey);

			if(command == 1231)
			{
				// remove user category
				Dispatcher.removeMark(category, false);
			}

			else
			{
				// remove user category and its favorites
				Dispatcher.removeMark(category, true);
			}

			// The selected position is captured before the removal and refresh, so the cursor can
			// return to the same slot or to the one above it.
			int itemIndex = this.listScreen.getSelectedPosition();
			this.allItems.removeElement(category);
			this.visibleItems.removeElement(category);

			// Deleting a category together with its favorites also drops those favorites from the
			// lists in memory, so the rebuilt screen matches the store without reloading.
			if(command == 1230)
			{
				// remove favorites of this particular category
				removeCategoryFavorites(this.allItems, category);
				removeCategoryFavorites(this.visibleItems, category);
			}

			this.refreshItems(this.visibleItems);

			if(this.visibleItems.size() > itemIndex)
			{
				this.listScreen.setSelectedPosition(itemIndex);
			}

			else
			{
				this.listScreen.setSelectedPosition(itemIndex - 1);
			}

			ScreenState.showMessage("Successfully deleted.", 2);
		}

		else if(command == 1232)
		{
			ScreenState.showLoading(0, "Syncing ", null);
			this.store.refresh();
		}

		// create a new favorite
		else if(command == 1238)
		{
			this.store.remove(favoriteKey);
			RouteScreen edit = new RouteScreen(this, 6);
			edit.startScreen();
		}
	}

	/**
	* 
	* <p>
	* Removes favorite places associated with provided category.
	* </p>
	*/
	private static void removeCategoryFavorites(Vector items, PacketHeader category)
	{
		int i = 0;

		// The size is read again on each pass because removals shrink the vector while it is being
		// walked.
		while(i < items.size())
		{
			Object object = items.elementAt(i);
			boolean match = false;
			
			if(object instanceof FavoritePlace)
			{
				FavoritePlace favorite = (FavoritePlace)object;

				if(favorite.tags != null)
				{
					int numCategories = favorite.tags.size();

					// Only favorites with exactly two tags, one of them this category, are
					// dropped. Favorites that also carry other categories stay in the list. This
					// matches the list built in changeMode mode 2, where every favorite starts
					// tagged with the all-favorites name.
					if(numCategories == 2 && favorite.tags.contains(category.label))
					{
						match = true;
					}
				}
			}

			// The index advances only when nothing was removed. removeElementAt shifts the next
			// element into slot i, and stepping past it would skip a candidate.
			if(match)
			{
				items.removeElementAt(i);
			}	
			
			else
			{
				i++;
			}
		}
	}

	/**
	* 
	* <p>
	* Handles a command on the favorite edit screen.
	* </p>
	*/
	private void handleLabelEdit(int command)
	{
		// commit to store
		String label = this.listScreen.getFieldText(2).trim();

		// The typed label is stored before any navigation away from screen 40, so the edit
		// survives when createScreen rebuilds that screen.
		if(command == 1236 || command == 32 || command == 4
			|| command == 1237 || (command >= 100 && command < 100 + maxItems))
		{
			this.store.put(labelKey, label);
		}

		if(command == 1236)
		{
			// show available categories
			this.openScreen(41);
		}

		else if(command == 32 || command == 4)
		{
			FavoritePlace place = (FavoritePlace)this.store.get( favoriteKey );

			// The label was trimmed, so a label of only spaces is rejected as blank too.
			if(label.length() == 0)
			{
				((GameScreen)this.listScreen).showMessage("Name field cannot be blank.");
				return;
			}

			// Modes 2 and 5 create a new favorite and always reject a label already in use. Other
			// modes rename, and check for duplicates only when the label changes by more than
			// letter case.
			if(mode == 2 || mode == 5)
			{
				// check to see if current label is used by another favorite
				if(Dispatcher.hasGroup(label))
				{
					((GameScreen)this.listScreen).showMessage("This label is already in use. Please use another label.");
					return;
				}
				place.label = label;
				Dispatcher.activateGroup(place);
				this.store.remove(labelKey);

				if(this.mode == 2)
				{
					// return to previous page
					this.clearStack();
					ScreenState.flushDisplay();
				}

				else
				{
					this.popAndOpen(2, 30);
				}

				ScreenState.showMessage(addressSavedMessage, 2);
			}

			else 
			{
				// rename favorite
				if (!place.label.equalsIgnoreCase(label))
				{
					// check to see if current label is used by another favorite
					if (Dispatcher.hasGroup(label))
					{
						((GameScreen)this.listScreen).showMessage("This label is already in use. Please use another label.");
						return;
					}
				}

				Dispatcher.renameGroup(place, label);
				this.store.remove(labelKey);
				place.label = label;
				this.store.put(favoriteKey, place);

				// return to favorite list page
				this.clearStack();
				this.parent.onChildEvent(this, 3);
			}
		}

		// show editor address screen
		else if(command == 1237)
		{
			RouteScreen edit = new RouteScreen(this, 6);
			edit.startScreen();
		}

		// open remove category dialog
		else if(command >= 100 && command < 100 + maxItems)
		{
			// Ids here index selectedCategories. The chosen name is kept under categoryNameKey for
			// the confirmation handler.
			String category = (String)this.selectedCategories.elementAt(command - 100);

			// save the current selection to be removed
			this.store.put(categoryNameKey, category);

			String message = "Remove " + label + " from " + category + " category?";
			int[] commandIds = new int[]{ 61, 49 };
			int[] actionIds = new int[]{ 1217, -107 };
			ScreenState.showOverlay(message, commandIds, actionIds, false);
		}
	}

	/**
	*
	* <p>
	* Handles a command on the category name screen.
	* </p>
	*/
	private void handleCategoryEdit(int command)
	{	
		// save user selection
		if(command == 4 || command == 32)
		{
			// update label
			String label = this.listScreen.getFieldText(0).trim();

			if(label.length() == 0)
			{
				((GameScreen)this.listScreen).showMessage("Name field cannot be blank.");
				return;
			}

			// check for duplicate label
			PacketHeader category = (PacketHeader)this.store.get(categoryKey);

			// A null category means screen 39 was opened through Create New, which removed
			// categoryKey. A name equal to the current one, ignoring case, just closes the screen.
			if(category == null || !category.label.equalsIgnoreCase(label))
			{
				if(Dispatcher.hasMark(label))
				{
					this.listScreen.focus( 0 );
					((GameScreen)this.listScreen).showMessage("This label is already in use. Please use another label.");
					return;
				}

				if(category != null)
				{
					Dispatcher.renameMark(category, label);
					this.popAndOpen(2, 30);
					// popAndOpen changed the displayed form, so listScreen is read again before
					// the dialog is shown on it.
					this.listScreen = (AlertForm)DisplayManager.current();
					((GameScreen)this.listScreen).showTextDialog("Category renamed.", 2);
				}

				else
				{
					category = new PacketHeader();
					category.label = label;
					category.version = 2;
					this.store.get(favoriteKey);

					Dispatcher.addMark(category);
					// The new category is recorded in the favorite's pending selection before the
					// picker is reopened.
					Dispatcher.insertSortedString(category.label, this.selectedCategories);

					this.popAndOpen(2, 41);
				}
			}

			// name is unchanged
			else
			{
				this.popAndFlush();
			}
		}
	}

	/**
	* 
	* <p>
	* Filters the list by the current find text.
	* </p>
	*/
	public void handle(int event) throws Exception
	{
		// Events 0 and 2 are submitted in favorites mode and in recent mode. Both filter allItems
		// by name, so the filter always starts from the full list, never from the previous result.
		switch(event)
		{
		case 0:
			this.refreshItems( PlaceSearcher.filterByName( this.filterText, this.allItems) );
			break;

		case 2:
			this.refreshItems( PlaceSearcher.filterByName( this.filterText, this.allItems) );
			break;
		}
	}

	/**
	* 
	* <p>
	* Notifies the controller about an event of a child controller.
	* </p>
	*/
	public void onChildEvent(ScreenState child, int event)
	{
		switch(event)
		{
		case -4:
			this.parent.onChildEvent(this, -4);
			break;

		// show favorite screen
		case 2:
			this.openScreen(40);
			break;

		// remove the stored place
		case 1:
		{
			if(this.favoritesMode)
			{
				Dispatcher.removeGroup((FavoritePlace)this.store.get( favoriteKey));
			}

			else
			{
				Dispatcher.removeGroupMatch((FavoritePlace)this.store.get( recentKey));
			}

			// After the deletion, the list is replaced rather than pushed, so going back does not
			// return to the deleted entry; it is shown at once.
			if(this.favoritesMode)
			{
				this.replaceScreen(30);
			}
			else
			{
				this.replaceScreen(43);
			}
			ScreenState.flushDisplay();

			break;
		}

		case -2:
			if(child instanceof RouteScreen && UserStore.dirty)
			{
				// go back to previous page
				Displayable item = DisplayManager.current();

				if(item instanceof GameScreen && ((GameScreen)item).listener == this)
				{
					this.popAndOpen(1, ((GameScreen)DisplayManager.current()).selectedIndex);
				}
			}

			break;

		// address editor finished
		case 219:
			if(child instanceof RouteScreen)
			{
				RouteScreen route = (RouteScreen)child;

				// The editor is reattached and the display navigates from its stack slot to the
				// top before this controller's screens are opened again.
				int index = DisplayManager.indexOf( route );
				DisplayManager.attach( route );
				DisplayManager.removeRange( index, DisplayManager.getStackDepth() - 1 );

				FavoritePlace stored = (FavoritePlace)this.store.get( favoriteKey );

				// No stored favorite means the editor was opened from Create New Favorite, which
				// removed favoriteKey. The edited place becomes the favorite to show.
				if(stored == null)
				{
					this.store.remove( labelKey );
					// display screen and populate it with the edited place
					FavoritePlace finished = route.pendingRoute;
					this.store.put( favoriteKey, finished );
					this.openScreen( 40 );
					break;
				}

				// keep the categories and label of the stored favorite
				FavoritePlace finished = route.pendingRoute;

				// An address edit replaces the place but keeps the label and any picked categories
				// of the favorite being edited.
				if(this.selectedCategories != null)
				{
					finished.tags = this.selectedCategories;
					Dispatcher.insertSortedString(CodeTable.allFavoritesName, finished.tags);
				}

				finished.label = stored.label;
				this.store.put( favoriteKey, finished );
				this.popAndOpen( 1, 40 );
			}

			break;
		}
	}

	/**
	* 
	* <p>
	* Formats a coordinate in units of 1e-5 degree with five decimal digits.
	* </p>
	*/
	static String formatE5(int value)
	{
		int magnitude = Math.abs(value);
		String fraction = Integer.toString(magnitude % 100000 + 100000).substring(1);
		return (value < 0 ? "-" : "") + (magnitude / 100000) + "." + fraction;
	}

}
