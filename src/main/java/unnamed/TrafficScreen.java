/*
 * Drives a map screen through a PositionTracker in one of three views: the device position, a map
 * around a location, or paged search results. Each entry method (start, showLocation, showResults)
 * builds a tracker, shows the DigitMenuScreen, fills its soft-key menu and hooks the
 * NavMapLoader's RouteListener to this screen. Keypad and menu commands arrive in
 * handleExtraCommand, listener, tracker and address-form events in onItemEvent, and RouteScreen
 * results in onChildEvent. Leaving the map stops the tracker, detaches the listener and cancels
 * the 30-second alarm, whose callback execute offers to wait again or leave.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TrafficScreen extends ScreenState implements TimedTask {
   public PositionTracker tracker;
   public long lastInputTime;
   private DigitMenuScreen mapScreen;
   public static boolean is3D = true;
   public static String showTrafficLabel = "Show Traffic";
   public static String hideTrafficLabel = "Hide Traffic";
   public static String zoomInLabel = "Zoom In";
   public static String zoomOutLabel = "Zoom Out";
   public static String cursorAddressLabel = "Cursor Address";
   public static String getNewMapLabel = "Get New Map";
   public static String toggle3DLabel = "Toggle 2D/3D";
   public static String scrollHintText = "Scroll through results by pressing 1 through 9 on the keypad.";
   public static String trafficHintText = "Current location on map will not update while traffic is displayed.";
   public static byte ACTION_VIEW = 0;
   public static byte ACTION_ADDRESS = 1;
   /**
    * Chooses the parent event sent once the cursor-address form answers: ACTION_VIEW reports 0,
    * ACTION_ADDRESS reports 1.
    */
   public byte pendingAction = ACTION_VIEW;
   public boolean trafficVisible = false;
   public boolean trafficAlertShown = false;
   /**
    * Lets the no-traffic notice for status 1008 appear at most once; status 1009 clears it without
    * showing anything.
    */
   private boolean noticePending = true;
   /**
    * True while the traffic alert from showTrafficAlert is up; command 3 then turns traffic off
    * again instead of closing a dialog, and status 1007 clears it.
    */
   private boolean alertOpen = false;
   /**
    * Takes showTip's result, so it is set only once the zoom-key tip has really been shown and the
    * tip is offered again until then.
    */
   private boolean zoomTipShown = false;
   /**
    * Address form started by requestCursorAddress; onItemEvent acts only on events whose source is
    * this instance.
    */
   public StatusForm dialog;
   public Location pickedLocation;
   public TrafficIncident selectedIncident;
   public boolean resultsMode = false;
   public Vector results;
   public int selectedResult = 0;
   /**
    * Index of the first result on the shown page, always a multiple of 9.
    */
   public int pageStart = 0;
   public Location resultsOrigin;
   public boolean sortByDistance = false;
   public boolean showNewMapOption = false;
   public RouteLeg routeLeg;
   public Location targetLocation;
   public static int VIEW_CURRENT = 0;
   public static int VIEW_MAP = 1;
   public static int VIEW_RESULTS = 2;
   /**
    * One of VIEW_CURRENT, VIEW_MAP or VIEW_RESULTS; each entry method does nothing unless it
    * matches, and start and onChildEvent switch it.
    */
   public int mode;

   public TrafficScreen(ScreenState parentState, int mode) {
      super(parentState);
      this.mode = mode;
   }

   /**
    * Only for VIEW_CURRENT. With a GPS sample it follows that position in MODE_TRACK; otherwise it
    * centers on the last stored fix or the fallback, switches to VIEW_MAP in MODE_DESTINATION and
    * shows the weak-GPS message.
    */
   public final void start() {
      if(this.mode == VIEW_CURRENT) {
         Vector saved;
         if((saved = AppContext.gpsProvider.getSamples(1)) != null && saved.size() >= 1) {
            ScreenState.closeAll();
            this.showSavedPosition(saved);
            return;
         }

         boolean useDefault = false;
         int x = 0;
         int y = 0;
         PersistentState fix;
         if((fix = UserStore.getLatestFix()) != null) {
            x = fix.kind;
            y = fix.subKind;
         } else {
            // no known fix: fall back to a fixed position at the widest zoom
            x = 3737343;
            y = -12199862;
            useDefault = true;
         }

         this.mode = VIEW_MAP;
         this.tracker = new PositionTracker(this, x, y, PositionTracker.MODE_DESTINATION);
         if(useDefault) {
            this.tracker.zoomLevel = TimedBuffer.bufferSizes.length - 1;
         }

         this.tracker.sendCurrentUpdate();
         // buildMenu dereferences mapScreen, which is set only by getMapScreen from
         // createScreen(1), so the map screen must exist before buildMenu runs.
         this.showMapScreen();
         this.buildMenu(this.tracker.mode);
         this.attachToMap();
         ScreenState.showMessage(ScreenState.gpsWeakMessage());
      }
   }

   /**
    * Only in VIEW_MAP: remembers the location and passes the first GPS sample's kind and subKind
    * to showMap, or 0 and 0 when there is no sample.
    */
   public final void showLocation(Location location) {
      if(this.mode == VIEW_MAP) {
         this.targetLocation = location;
         int x = 0;
         int y = 0;
         Vector saved;
         if((saved = AppContext.gpsProvider.getSamples(1)) != null && saved.size() > 0) {
            PersistentState first = (PersistentState)saved.firstElement();
            x = first.kind;
            y = first.subKind;
         }

         this.showMap(location, x, y);
      }

   }

   /**
    * Only in VIEW_RESULTS. The page holding selectedResult goes into a MODE_ROUTE_SELECT tracker,
    * e.g. selectedResult 13 gives pageStart 9, results 9 to 17 (fewer at the end) and on-page
    * selection 13 % 9 = 4. extraPanel.count gets the page size, and the scroll tip shows only with
    * more than nine results.
    */
   public final void showResults(Vector results, int selectedResult, boolean sortByDistance, Location resultsOrigin, boolean showNewMapOption, RouteLeg routeLeg) {
      if(this.mode == VIEW_RESULTS) {
         this.resultsMode = true;
         this.sortByDistance = sortByDistance;
         this.resultsOrigin = resultsOrigin;
         this.showNewMapOption = showNewMapOption;
         this.routeLeg = routeLeg;
         this.results = results;
         // results are shown in pages of nine, one per keypad digit
         this.pageStart = selectedResult / 9 * 9;
         this.selectedResult = selectedResult;
         Vector page = new Vector();

         for(int index = this.pageStart; index < this.pageStart + 9 && index < this.results.size(); ++index) {
            page.addElement(results.elementAt(index));
         }

         this.tracker = new PositionTracker(this, page, selectedResult % 9, PositionTracker.MODE_ROUTE_SELECT);
         this.showMapScreen();
         this.buildMenu(this.tracker.mode);
         this.attachToMap();
         this.tracker.sendCurrentUpdate();
         this.mapScreen.extraPanel.count = page.size();
         if(this.results.size() > 9) {
            AppInfo.showTip(14, scrollHintText, this.mapScreen);
         }
      }

   }

   /**
    * Builds a MODE_TRACK tracker from the first GPS sample's kind and subKind, then shows the map
    * with the traffic tip.
    */
   private void showSavedPosition(Vector saved) {
      PersistentState first = (PersistentState)saved.firstElement();
      this.tracker = new PositionTracker(this, first.kind, first.subKind, PositionTracker.MODE_TRACK);
      this.tracker.sendCurrentUpdate();
      this.showMapScreen();
      this.buildMenu(this.tracker.mode);
      this.attachToMap();
      AppInfo.showTip(4, "View traffic by clicking Options > Show Traffic.", this.mapScreen);
   }

   /**
    * Closes open dialogs and clears map layers before creating the tracker for location; the
    * listener is attached before the first update is sent.
    */
   private void showMap(Location location, int x, int y) {
      ScreenState.closeAll();
      MapCanvas.getInstance().clearLayers();
      ThreadGuard.check();
      this.tracker = new PositionTracker(this, location, x, y);
      this.attachToMap();
      this.tracker.sendCurrentUpdate();
      this.showMapScreen();
      this.buildMenu(this.tracker.mode);
      AppInfo.showTip(4, "View traffic by clicking Options > Show Traffic.", this.mapScreen);
   }

   private void showMapScreen() {
      this.replaceScreen(1);
      ScreenState.flushDisplay();
   }

   /**
    * Index 1 returns the cached map screen, arms the 30-second alarm and greys out zoom items at
    * their limits; index 2 returns the detail form for selectedIncident. The index is stored in
    * selectedIndex, which handleExtraCommand and execute branch on.
    */
   public final Displayable createScreen(int index) {
      GameScreen screen = null;
      switch(index) {
      case 1:
         screen = this.getMapScreen();
         MenuPanel keyBar;
         (keyBar = screen.softKeyBar).autoClose = true;
         AlarmScheduler.getInstance().schedule(this, 30000L);
         // Outside VIEW_RESULTS, submenu item 0 is Zoom In and item 1 Zoom Out, in the order
         // buildMenu adds them.
         if(this.tracker.zoomLevel == 0 && screen.softKeyBar.submenu != null) {
            screen.softKeyBar.submenu.setItemEnabled(0, false);
            screen.softKeyBar.submenu.notifyChanged();
         }

         // Zoom Out's limit is the last buffer index in destination and track modes and 4 in any
         // other tracker mode.
         if(this.tracker.mode != PositionTracker.MODE_DESTINATION && this.tracker.mode != PositionTracker.MODE_TRACK) {
            if(this.tracker.zoomLevel == 4 && keyBar.submenu != null) {
               keyBar.submenu.setItemEnabled(1, false);
               keyBar.submenu.notifyChanged();
            }
         } else if(this.tracker.zoomLevel == TimedBuffer.bufferSizes.length - 1 && keyBar.submenu != null) {
            keyBar.submenu.setItemEnabled(1, false);
            keyBar.submenu.notifyChanged();
         }
         break;
      case 2:
         screen = AppInfo.createIncidentForm(this.selectedIncident);
      }

      screen.selectedIndex = index;
      screen.listener = this;
      return screen;
   }

   /**
    * Command 3 closes dialogs; any other command is read by which screen sent it, 1 for the map
    * and 2 for an incident form. Every call records lastInputTime first.
    */
   public final void handleExtraCommand(GameScreen screen, int command) {
      this.lastInputTime = System.currentTimeMillis();
      if(command == 3) {
         // Dismissing the traffic alert this way turns traffic back off and rebuilds the menu
         // label.
         if(this.alertOpen) {
            this.trafficVisible = false;
            this.buildMenu(this.tracker.mode);
            ThreadGuard.check();
            ScreenState.closeAll();
            this.alertOpen = false;
         } else {
            // A pending address form is updated and forgotten, so its later events no longer match
            // source == dialog in onItemEvent.
            if(this.dialog != null) {
               this.dialog.update();
               this.dialog = null;
            }

            ScreenState.closeAll();
         }
      } else {
         switch(screen.selectedIndex) {
         case 1:
            // Command 4 in results mode confirms the highlighted result: its overall index is
            // selectedRoute + pageStart, e.g. 4 + 9 = 13, stored in selectedResult before event 2
            // goes to the parent.
            if(this.resultsMode && command == 4) {
               this.tracker.stop();
               detachFromMap();
               AlarmScheduler.getInstance().cancel(this);
               this.selectedResult = this.tracker.selectedRoute + this.pageStart;
               this.clearStack();
               this.parent.onChildEvent(this, 2);
            } else {
               TrafficIncident incident;
               // With traffic hidden outside results mode, 101 reaches the switch below and is
               // ignored.
               if(!this.resultsMode && this.trafficVisible && command == 101) {
                  if((incident = this.tracker.getMapPoint()) != null) {
                     this.selectedIncident = incident;
                     this.openScreen(2);
                  }
               } else if(this.resultsMode && command >= 100 && command <= 109) {
                  // Command 100 advances one page and wraps: with 20 results pageStart goes 0, 9,
                  // 18, then back to 0. The tracker list is refilled and the fix centered on the
                  // page's first entry, kind and subKind taking its latitudeE5 and longitudeE5.
                  if(command == 100) {
                     if(this.pageStart + 9 < this.results.size()) {
                        this.pageStart += 9;
                     } else {
                        this.pageStart = 0;
                     }

                     this.tracker.routeList.removeAllElements();

                     for(int index = this.pageStart; index < this.pageStart + 9 && index < this.results.size(); ++index) {
                        this.tracker.routeList.addElement(this.results.elementAt(index));
                     }

                     PoiRatingInfo first = (PoiRatingInfo)this.tracker.routeList.elementAt(0);
                     this.tracker.currentFix.kind = first.poi.address.latitudeE5;
                     this.tracker.currentFix.subKind = first.poi.address.longitudeE5;
                     this.tracker.selectedRoute = 0;
                     this.mapScreen.extraPanel.count = this.tracker.routeList.size();
                     this.tracker.sendCurrentUpdate();
                  } else {
                     int number;
                     // Digit n selects the n-th entry on the page; a digit past the page size does
                     // nothing, and the digit of the entry already selected confirms it like
                     // command 4.
                     if((number = command - 100) != this.tracker.selectedRoute + 1) {
                        if(number <= this.tracker.routeList.size()) {
                           PoiRatingInfo rating = (PoiRatingInfo)this.tracker.routeList.elementAt(number - 1);
                           this.tracker.currentFix.kind = rating.poi.address.latitudeE5;
                           this.tracker.currentFix.subKind = rating.poi.address.longitudeE5;
                           this.tracker.selectedRoute = number - 1;
                           this.tracker.sendCurrentUpdate();
                           return;
                        }
                     } else {
                        this.tracker.stop();
                        detachFromMap();
                        AlarmScheduler.getInstance().cancel(this);
                        this.selectedResult = this.tracker.selectedRoute + this.pageStart;
                        this.clearStack();
                        this.parent.onChildEvent(this, 2);
                     }
                  }
               } else {
                  switch(command) {
                  // -107 and -106 are the two choices of the overlay shown by execute: leave the
                  // map, or arm the alarm for another 30 seconds.
                  case -107:
                     detachFromMap();
                     this.tracker.stop();
                     if(this.dialog != null) {
                        this.dialog.update();
                        this.dialog = null;
                     }

                     AlarmScheduler.getInstance().cancel(this);
                     this.popAndFlush();
                     return;
                  case -106:
                     AlarmScheduler.getInstance().schedule(this, 30000L);
                     return;
                  // The left command (set to 2 in getMapScreen) calls snapToTarget with
                  // recalcPending set while tracking live and unsuspended, and otherwise leaves
                  // the map.
                  case 2:
                     if(this.tracker.mode == PositionTracker.MODE_TRACK && !this.tracker.suspended) {
                        this.tracker.recalcPending = true;
                        this.tracker.snapToTarget();
                     } else {
                        detachFromMap();
                        this.tracker.stop();
                        AlarmScheduler.getInstance().cancel(this);
                        this.popAndFlush();
                     }

                     return;
                  // In VIEW_CURRENT, showing traffic switches the tracker from MODE_TRACK to
                  // MODE_DESTINATION and back when hidden; in other views only the menu changes,
                  // and turning traffic on raises the alert when tip 5 was not shown and the alert
                  // has not been shown before.
                  case 120:
                     this.trafficVisible = !this.trafficVisible;
                     if(this.mode == VIEW_CURRENT) {
                        if(this.trafficVisible) {
                           this.tracker.mode = PositionTracker.MODE_DESTINATION;
                           this.buildMenu(this.tracker.mode);
                           AppInfo.showTip(18, trafficHintText, this.mapScreen);
                           this.tracker.sendCurrentUpdate();
                        } else {
                           this.tracker.mode = PositionTracker.MODE_TRACK;
                           this.buildMenu(this.tracker.mode);
                           this.tracker.sendCurrentUpdate();
                        }
                     } else {
                        this.buildMenu(this.tracker.mode);
                        if(this.trafficVisible && !AppInfo.showTip(5, (String)null, this.mapScreen) && !this.trafficAlertShown) {
                           this.alertOpen = true;
                           showTrafficAlert();
                        }

                        this.tracker.sendCurrentUpdate();
                     }

                     return;
                  case 151:
                     // After the tip, control falls through into the zoom call; 150 below does the
                     // same.
                     if(!this.zoomTipShown) {
                        this.zoomTipShown = AppInfo.showTip(10, "Press \'*\' to zoom in and \'#\' to zoom out.", screen);
                     }
                  // tracker.zoomIn raises zoomLevel to a wider tile size, so Zoom Out (151) and '#'
                  // reach it; Zoom In (150) and '*' reach tracker.zoomOut.
                  case 5602:
                     this.tracker.zoomIn();
                     this.buildMenu(this.tracker.mode);
                     return;
                  case 150:
                     if(!this.zoomTipShown) {
                        this.zoomTipShown = AppInfo.showTip(10, "Press \'*\' to zoom in and \'#\' to zoom out.", screen);
                     }
                  case 5601:
                     this.tracker.zoomOut();
                     this.buildMenu(this.tracker.mode);
                     return;
                  case 5603:
                     return;
                  // 153 and 155 both start the cursor-address form; pendingAction picks whether
                  // the answer is reported as event 0 or 1, and 155 needs feature 1.
                  case 153:
                     ScreenState.showLoading(0, "Getting Address ", (Image)null);
                     this.pendingAction = ACTION_VIEW;
                     this.requestCursorAddress();
                     return;
                  case 155:
                     if(AppContext.hasFeature(1)) {
                        ScreenState.showLoading(0, "Getting Address ", (Image)null);
                        this.pendingAction = ACTION_ADDRESS;
                        this.requestCursorAddress();
                     } else {
                        ScreenState.showMessage("Feature is not available.");
                     }

                     return;
                  // Leaves the map fully before opening RouteScreen, whose event 219 in
                  // onChildEvent rebuilds this view.
                  case 156:
                     this.tracker.stop();
                     detachFromMap();
                     AlarmScheduler.getInstance().cancel(this);
                     (new RouteScreen(this, 4)).startScreen();
                     return;
                  case 157:
                     // is3D is static, so the choice is shared by every TrafficScreen and outlives
                     // this one.
                     is3D = !is3D;
                     this.tracker.sendCurrentUpdate();
                     return;
                  case 5611:
                     this.tracker.panUp();
                     return;
                  case 5612:
                     this.tracker.panDown();
                     return;
                  case 5613:
                     this.tracker.panLeft();
                     return;
                  case 5614:
                     this.tracker.panRight();
                  }
               }
            }
            break;
         // On an incident form only command 2 acts, popping back to the map.
         case 2:
            if(command == 2) {
               this.popAndFlush();
            }
         }
      }

   }

   /**
    * Synchronized so the map screen is created once, with NavMapLoader started first, and reused
    * afterwards; results mode disables the action key. Exceptions are discarded, so the result can
    * be null.
    */
   private synchronized DigitMenuScreen getMapScreen() {
      if(this.mapScreen == null) {
         try {
            NavMapLoader.getInstance().start();
            this.mapScreen = new DigitMenuScreen(this.resultsMode);
            this.mapScreen.setLeftCommand(2);
            if(this.resultsMode) {
               this.mapScreen.actionKeyEnabled = false;
            }
         } catch (Exception e) {
            ;
         }
      }

      return this.mapScreen;
   }

   /**
    * Rebuilds the soft-key submenu from scratch. Outside VIEW_RESULTS, Zoom In is disabled at
    * zoomLevel 0 with the selection moved to Zoom Out, and Zoom Out at the mode's outer limit.
    * Traffic, 3D (only when trackerMode is MODE_TRACK), cursor address and, outside VIEW_RESULTS,
    * new map follow.
    */
   private void buildMenu(byte trackerMode) {
      MenuPanel keyBar = this.mapScreen.softKeyBar;
      keyBar.clearSubmenu();
      boolean changed = false;
      if(this.mode != VIEW_RESULTS) {
         keyBar.open(zoomInLabel, 150);
         if(this.tracker.zoomLevel == 0) {
            keyBar.submenu.setItemEnabled(0, false);
            changed = true;
         }

         keyBar.open(zoomOutLabel, 151);
         if(this.tracker.zoomLevel == 0) {
            keyBar.submenu.setSelected(1);
         }

         if(this.tracker.mode == PositionTracker.MODE_DESTINATION) {
            if(this.tracker.zoomLevel == TimedBuffer.bufferSizes.length - 1) {
               keyBar.submenu.setItemEnabled(1, false);
               changed = true;
            }
         } else if(this.tracker.mode == PositionTracker.MODE_ROUTE_SELECT) {
            // Route-select mode uses ColorStore.maxZoom as its outer limit instead of the buffer count.
            if(this.tracker.zoomLevel == ColorStore.maxZoom) {
               keyBar.submenu.setItemEnabled(1, false);
               changed = true;
            }
         } else if(this.tracker.zoomLevel == 4) {
            keyBar.submenu.setItemEnabled(1, false);
            changed = true;
         }
      }

      if(!this.trafficVisible) {
         keyBar.open(showTrafficLabel, 120);
      } else {
         keyBar.open(hideTrafficLabel, 120);
      }

      if(trackerMode == PositionTracker.MODE_TRACK) {
         keyBar.open(toggle3DLabel, 157);
      }

      keyBar.open(cursorAddressLabel, 153);
      if(this.mode != VIEW_RESULTS) {
         keyBar.open(getNewMapLabel, 156);
      }

      if(changed) {
         keyBar.submenu.notifyChanged();
      }

      keyBar.size = 44;
      this.mapScreen.setRightCommand(44);
      this.mapScreen.softKeyBar.upIndex = 2;
      this.mapScreen.softKeyBar.downIndex = 44;
      this.mapScreen.repaintIfVisible();
   }

   /**
    * Acts on RouteListener status codes: 1000 and 1003 cancel the alarm; 1002 and 1005 cancel it
    * and redraw; 1004 and 1006 redraw; 1007 closes the traffic alert and marks it shown.
    */
   private void handleStatus(int status) {
      switch(status) {
      case 1000:
         AlarmScheduler.getInstance().cancel(this);
         return;
      case 1001:
         return;
      case 1002:
      case 1005:
         AlarmScheduler.getInstance().cancel(this);
         this.tracker.sendCurrentUpdate();
         return;
      case 1003:
         AlarmScheduler.getInstance().cancel(this);
         return;
      case 1004:
      case 1006:
         this.tracker.sendCurrentUpdate();
         return;
      case 1007:
         ScreenState.closeAll();
         this.trafficAlertShown = true;
         this.alertOpen = false;
         this.tracker.sendCurrentUpdate();
         return;
      // The no-traffic message shows at most once, only while traffic is visible; its wording
      // depends on whether the map is already at the last buffer zoom.
      case 1008:
         if(this.trafficVisible && this.noticePending) {
            if(this.tracker.zoomLevel == TimedBuffer.bufferSizes.length - 1) {
               ScreenState.showMessage("No traffic information for the area displayed.");
            } else {
               ScreenState.showMessage("No traffic incident in this area. Try zooming out by pressing \'#\'.");
            }

            this.noticePending = false;
            return;
         }
         break;
      // 1009 clears the notice flag silently, so a later 1008 shows nothing.
      case 1009:
         if(this.noticePending) {
            this.noticePending = false;
            return;
         }
      default:
      }
   }

   /**
    * Dispatches on the source: RouteListener statuses reach handleStatus only while a
    * DigitMenuScreen is displayed; PositionTracker events 1 and 2 show and hide the map icon in
    * track mode; the current address form ends the map session.
    */
   public final void onItemEvent(Alert source, int event) {
      if(source != null && source instanceof RouteListener) {
         Displayable current = DisplayManager.current();
         if(!(current instanceof DigitMenuScreen)) {
            return;
         }

         this.handleStatus(event);
      } else if(source instanceof PositionTracker) {
         // Event 1 also resets the GPS provider, whatever the mode.
         if(event == 1) {
            Displayable current = DisplayManager.current();
            AppContext.gpsProvider.reset();
            if(current instanceof DigitMenuScreen && this.tracker.mode == PositionTracker.MODE_TRACK) {
               ((DigitMenuScreen)current).setIconVisible(true);
            }
         } else if(event == 2) {
            Displayable current;
            if((current = DisplayManager.current()) instanceof DigitMenuScreen && this.tracker.mode == PositionTracker.MODE_TRACK) {
               ((DigitMenuScreen)current).setIconVisible(false);
            }
         }
      } else if(source == this.dialog && source instanceof StatusForm) {
         // Event 0 takes the found Location, using nameAlt when name is null or blank; any other
         // event builds a new mark point at the cursor, with typeCode 3 and the cursor's kind and
         // subKind as latitude and longitude.
         if(event == 0) {
            this.pickedLocation = (Location)this.dialog.get(StatusForm.SUCCESS_TOKEN);
            this.pickedLocation.typeCode = 0;
            if(this.pickedLocation.name == null || this.pickedLocation.name.trim().length() == 0) {
               this.pickedLocation.name = this.pickedLocation.nameAlt;
            }
         } else {
            Location cursor;
            (cursor = new Location()).name = Dispatcher.newMarkPointName();
            cursor.typeCode = 3;
            cursor.latitudeE5 = this.tracker.currentFix.kind;
            cursor.longitudeE5 = this.tracker.currentFix.subKind;
            this.pickedLocation = cursor;
         }

         this.tracker.stop();
         detachFromMap();
         AlarmScheduler.getInstance().cancel(this);
         this.clearStack();
         if(this.pendingAction == ACTION_VIEW) {
            this.parent.onChildEvent(this, 0);
         } else {
            this.parent.onChildEvent(this, 1);
         }
      }

   }

   /**
    * -4 tears down the map and passes -4 up. 219 from a RouteScreen rebuilds this view for the
    * screen's pendingLocation; other events, and 219 from other children, are ignored.
    */
   public final void onChildEvent(ScreenState child, int event) {
      switch(event) {
      case -4:
         this.tracker.stop();
         detachFromMap();
         AlarmScheduler.getInstance().cancel(this);
         this.clearStack();
         this.parent.onChildEvent(this, -4);
         return;
      case 219:
         if(child instanceof RouteScreen) {
            RouteScreen routeScreen = (RouteScreen)child;
            DisplayManager.removeRange(DisplayManager.indexOf(child), DisplayManager.getStackDepth() - 1);
            DisplayManager.attach(child);
            this.targetLocation = routeScreen.pendingLocation;
            // With no target, a zoom above 4 is reset to 1. A GPS sample returns to live tracking
            // on the existing tracker, now suspended; without one a new MODE_DESTINATION tracker
            // is built as in start.
            if(this.targetLocation == null) {
               if(this.tracker.zoomLevel > 4) {
                  this.tracker.zoomLevel = 1;
               }

               Vector saved;
               if((saved = AppContext.gpsProvider.getSamples(1)) != null && saved.size() > 0) {
                  this.mode = VIEW_CURRENT;
                  this.tracker.mode = PositionTracker.MODE_TRACK;
                  this.tracker.suspended = true;
                  this.tracker.anchorPoint = null;
                  this.tracker.currentFix = (PersistentState)saved.firstElement();
                  this.buildMenu(this.tracker.mode);
                  this.tracker.sendCurrentUpdate();
                  this.tracker.start2();
                  this.attachToMap();
                  ScreenState.flushDisplay();
                  AppInfo.showTip(4, "View traffic by clicking Options > Show Traffic.", this.mapScreen);
               } else {
                  boolean useDefault = false;
                  int x = 0;
                  int y = 0;
                  PersistentState fix;
                  if((fix = UserStore.getLatestFix()) != null) {
                     x = fix.kind;
                     y = fix.subKind;
                  } else {
                     // no known fix: fall back to a fixed position at the widest zoom
                     x = 3737343;
                     y = -12199862;
                     useDefault = true;
                  }

                  this.mode = VIEW_MAP;
                  this.tracker = new PositionTracker(this, x, y, PositionTracker.MODE_DESTINATION);
                  this.attachToMap();
                  if(useDefault) {
                     this.tracker.zoomLevel = TimedBuffer.bufferSizes.length - 1;
                  }

                  this.tracker.sendCurrentUpdate();
                  this.buildMenu(this.tracker.mode);
                  ScreenState.flushDisplay();
               }
            } else {
               // With a target, the view anchors on it, stores the first GPS sample as destX and
               // destY, centers the fix on the target and resets is3D to true.
               this.mode = VIEW_MAP;
               is3D = true;
               this.tracker.mode = PositionTracker.MODE_DESTINATION;
               this.buildMenu(this.tracker.mode);
               this.tracker.anchorPoint = new Location();
               this.tracker.anchorPoint.latitudeE5 = this.targetLocation.latitudeE5;
               this.tracker.anchorPoint.longitudeE5 = this.targetLocation.longitudeE5;
               Vector saved;
               if((saved = AppContext.gpsProvider.getSamples(1)) != null && saved.size() > 0) {
                  PersistentState first = (PersistentState)saved.firstElement();
                  this.tracker.destX = first.kind;
                  this.tracker.destY = first.subKind;
               }

               this.tracker.currentFix.kind = this.targetLocation.latitudeE5;
               this.tracker.currentFix.subKind = this.targetLocation.longitudeE5;
               this.tracker.start2();
               this.attachToMap();
               this.tracker.sendCurrentUpdate();
               ScreenState.flushDisplay();
               // Tip 4 appears only until the traffic alert has been shown, tip 5 after.
               if(!this.trafficAlertShown) {
                  AppInfo.showTip(4, "View traffic by clicking Options > Show Traffic.", this.mapScreen);
               } else {
                  AppInfo.showTip(5, (String)null, this.mapScreen);
               }
            }
         }
      default:
      }
   }

   /**
    * Routes the loader's RouteListener events to this screen; nothing happens when the loader's
    * listener is of another type.
    */
   private void attachToMap() {
      NavMapLoader loader;
      if((loader = NavMapLoader.getInstance()).listener instanceof RouteListener) {
         RouteListener routeListener = loader.listener;
         routeListener.setListener(this);
      }

   }

   /**
    * Reverses attachToMap, and also cancels the listener and clears the map layers.
    */
   private static void detachFromMap() {
      NavMapLoader loader;
      if((loader = NavMapLoader.getInstance()).listener instanceof RouteListener) {
         RouteListener routeListener = loader.listener;
         routeListener.setListener((ScreenState)null);
         routeListener.cancel();
         MapCanvas.getInstance().clearLayers();
      }

   }

   /**
    * Shows the alert icon image when rule 4 in UserStore is positive, otherwise the default alert.
    */
   private static void showTrafficAlert() {
      if(UserStore.getRuleValue((byte)4) > 0) {
         Image icon = ImageLoader.loadImage(UiHelper.config.alertIcon);
         ScreenState.showImage(icon);
      } else {
         ScreenState.showDefault();
      }

   }

   /**
    * Alarm callback: shows the connection-failure overlay only if the displayed GameScreen is the
    * map (selectedIndex 1); its commands -106 and -107 are handled in handleExtraCommand.
    */
   public final void execute() {
      GameScreen current;
      if((current = (GameScreen)DisplayManager.current()).selectedIndex == 1) {
         ScreenState.showOverlay("Can\'t connect to server. Please try again later.", new int[]{12, 3}, new int[]{-106, -107}, true);
      }

   }

   public final void tick(long time) {
   }

   /**
    * Starts an address form for the cursor, passing its kind and subKind as decimal strings; the
    * answer arrives in onItemEvent, which reads pendingAction.
    */
   private void requestCursorAddress() {
      PersistentState cursor = this.tracker.currentFix;
      this.dialog = new StatusForm(this);
      this.dialog.setParam("" + cursor.kind, "" + cursor.subKind);
   }

   static {
      AlarmScheduler.getInstance();
   }
}
