/*
 * Runs the game's front-end menus, from the timed intro screens through quick race, options,
 * career garage, tuner shop and post-race results. runTask resets every navigation field, builds
 * byte-encoded labels and string-id lists from RacingCanvas, creates the two worlds once, and
 * picks the first state. Handlers call setState to switch at once, or setNextState to start a
 * fade-out; onInput then applies the queued state after the fade. Car models come from the canvas
 * after each previewCar or clearModels request, and the spin methods attach them once isLoaded
 * reports true. Label arrays are filled once and rewritten in place, so references held elsewhere
 * stay current.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Front-end screens as a byte state machine, drawn by paintScreen, stepped by onTick and driven by
 * onInput. Two M3G worlds show the selected model: mainWorld rotates mainGroup, and backWorld
 * draws over the 2D choice screen.
 */
final class GameScene extends WorkerScreen {
    /**
     * Public counter that goes up by one each time a race is launched from track choice, event
     * tracks or the race-again menu.
     */
    public static int racesStarted = 0;
    /**
     * Divides prize and bonus and multiplies the top prize in loadStatRows, so it must stay
     * non-zero or the integer division throws.
     */
    public static int defaultLevel = 1;
    /**
     * Drawn at a fixed position by drawBackground in state 0, and set to null when state 2's timer
     * runs out so it can be collected.
     */
    private Image backImage;
    /**
     * Set by handleQuitKey on the way out. drawQuitDialog uses it to pick which three lines to
     * show, and handleQuitDialogKey uses it to make the decline key stop the game instead of
     * returning to the main menu.
     */
    public static boolean showPromo = false;

    /**
     * States whose entry in setState refreshes cashLabels[1] from getMoney, found by a linear
     * containsByte scan.
     */
    private static final byte[] careerStates = {18, 23, 11, 19, 21, 13};

    /**
     * Canvas width captured in runTask, used as the width of both 3D viewports.
     */
    private static int screenWidth;

    /**
     * Width divided by 320 in 16.16 fixed point, because 20971520 is 320 << 16. A 240-pixel screen
     * gives 49152, which is 0.75. It becomes the aspect ratio of both perspective cameras.
     */
    private static int aspectRatio;

    private RacingCanvas canvas;

    /**
     * Cleared in runTask. While it is set and the fade has finished, onTick returns before any
     * animation or timer work.
     */
    private boolean inputLocked;

    /**
     * Screen that state 33 switches to when leaving. -1 means stopAll instead.
     */
    private int exitScreen = -1;

    /**
     * Current screen code, -1 until the first setState. paintScreen, onTick and onInput each
     * branch on it, and setState assigns it only after running the entry setup, so that setup can
     * still read the previous value.
     */
    private byte state = -1;

    /**
     * Screen queued by setNextState, or -1 for none. onInput applies and clears it on its first
     * call after the fade completes.
     */
    private byte nextState = -1;

    /**
     * Row under the highlight in whatever list the current state shows. It also carries values
     * between screens: the tune type into state 13 and the event index into state 16.
     */
    private byte cursor;

    /**
     * Track id of the race being started. onTick hands it to setCursorA when state 32's fade
     * finishes.
     */
    private byte selectedItem = -1;

    /**
     * Car slot last passed to setPendingChoice.
     */
    private byte selectedSlot = -1;

    /**
     * While set, state 4 draws and handles the new-career confirmation instead of the main menu
     * list.
     */
    private boolean confirmingNewCareer;

    /**
     * String id of the car name under the cursor in the buy, sell or owned lists.
     */
    private short selectedValue;

    /**
     * Milliseconds left on the timed states 0, 2, 3 and 34, decremented by onTick.
     */
    private int timer;

    /**
     * String ids for the language list. The cursor index, not the id, is passed to applyLanguage.
     */
    private short[] languageItems;

    /**
     * String ids of the main menu entries. handleMenuKey switches on the id under the cursor, so
     * the shifting index from loadMainMenu does not matter there.
     */
    private short[] mainMenu;

    /**
     * One name id per unlocked track, in the order given by findUnlockedTrack, which
     * handleTrackChoice also uses to turn the cursor into a track id.
     */
    private short[] trackNameIds;

    /**
     * Name id for every car slot, indexed by slot number.
     */
    private short[] carNameIds;

    /**
     * String ids of the settings rows. The first three pair with toggleStates, and 213 opens the
     * reset confirmation.
     */
    private short[] settingIds;

    /**
     * String id 69 or 70 for each of the first three settings, rebuilt by loadToggles after every
     * flip.
     */
    private short[] toggleStates;

    /**
     * String ids of the career hub list, mapped to states by handleCareerMenuKey.
     */
    private short[] careerMenu;

    /**
     * Name id of each unlocked event, sized by the same min formula as drawEvents and
     * handleEventKey.
     */
    private short[] eventNames;

    /**
     * Per unlocked event, the name ids of its tracks in order.
     */
    private short[][] eventTracks;

    /**
     * Event whose tracks state 16 lists and launches.
     */
    private byte activeEvent;

    /**
     * Two or three garage entry ids, depending on how many cars are owned; see loadGarageLists.
     */
    private short[] garageMenu;

    /**
     * Name ids of the cars not yet owned, in getUnownedSlot order.
     */
    private short[] buyList;

    /**
     * Name ids of owned cars, in getOwnedSlot order.
     */
    private short[] ownedList;

    /**
     * Id 19 races the same track again; the other entry leaves the race flow.
     */
    private short[] raceAgainMenu;

    /**
     * Tune category, 0 to 3, chosen in state 12 and used to index every tune array in states 13
     * and 14.
     */
    private byte selectedTuneType;

    private short[] tuneTypeNames;

    private short[] tuneTypeTitles;

    /**
     * Per tune type, the names of the options from the car's current level onward; see
     * loadTuneLevels.
     */
    private short[][] tuneLevelNames;

    private short[] tuneTypeIcons;

    /**
     * Per tune type, the factor for each visible option, copied from getTuneFactors in the same
     * order as the names.
     */
    private int[][] tuneLevelLimits;

    /**
     * Car slot shown in the 3D view and the stat bars. setSelectedIndex reloads the model only
     * when this changes.
     */
    private short selectedIndex;

    /**
     * World drawn by renderWorld behind most garage and tuner screens. Its group turns with the
     * car.
     */
    private World mainWorld;

    /**
     * World drawn over the 2D career hub by renderBackWorld.
     */
    private World backWorld;

    /**
     * Holds the scene group from loadGroup(11) and, once loaded, the car and shadow, so spinModel
     * turns all of them together.
     */
    private Group mainGroup;

    private Group backGroup;

    /**
     * Car root taken from the canvas, attached to mainGroup or backGroup by whichever spin method
     * runs first after a load.
     */
    private Node model;

    /**
     * Shadow root taken alongside the model and attached to the same group.
     */
    private Group secondaryModel;

    /**
     * Group yaw in 16.16 fixed-point degrees. setState and setPendingChoice reset it to 0x1e0000,
     * which is 30.0.
     */
    private int rotation;

    private int pendingTab = -1;

    private int pendingIndex = -1;

    /**
     * Dollar sign and money digits, shown on the career hub and under the tuner and buy screens.
     */
    private byte[][] cashLabels;

    private byte[][] tabLabels;

    /**
     * Top-three finish count, a slash and 9, or three slashes when no race has been run.
     */
    private byte[][] valueLabels;

    /**
     * Per tune type and visible option, a dollar sign and the cost digits drawn in the option row.
     */
    private byte[][][][] tuneLevelPrices;

    /**
     * Dollar sign and a price. Element 1 is rewritten whenever the buy or sell cursor moves.
     */
    private byte[][] priceLabels;

    /**
     * Space, finishing place, slash and finisher count for the results header. Elements 1 and 3
     * start as emptyBytes and are filled by state 25's setup.
     */
    private byte[][] slotLabels;

    /**
     * Per finishing position, a space and the position digits.
     */
    private byte[][][] rowLabels;

    /**
     * Per finisher, the minutes digits, a colon piece and the seconds text, built in state 25's
     * setup.
     */
    private byte[][][] rowValues;

    /**
     * Dollar sign and last bonus digits.
     */
    private byte[][] pageLabels;

    /**
     * Dollar sign and last prize digits.
     */
    private byte[][] countLabels;

    /**
     * Dollar sign and the digits of the last prize plus the last bonus.
     */
    private byte[][] totalLabels;

    /**
     * Zero-based page shown by drawDetailGrid, stepped by handleScroll.
     */
    private int pageIndex;

    private int pageCount;

    /**
     * Rows shown per results page, fixed at 4 in runTask.
     */
    private int itemsPerPage;

    /**
     * Current page number, a slash and the page count. Element 0 is rewritten on every page
     * change.
     */
    private byte[][] pageText;

    /**
     * Value cells for each stat row, indexed the same way as the stat id list in use.
     */
    private byte[][][] statRows;

    /**
     * Per stat row, whether drawDetailGrid uses layer 90 instead of 112 as its background.
     */
    private boolean[] rowChecked;

    private byte[][] headerTexts;

    /**
     * Races run, wins and top-three finishes for the career stats screen.
     */
    private byte[][] recordLabels;

    /**
     * Dollar-prefixed totals for the two money rows of the career stats screen.
     */
    private byte[][][] moneyLabels;

    /**
     * Owned car count; the second entry is a placeholder because that row draws the most-used
     * car's name instead.
     */
    private byte[][] extraLabels;

    /**
     * Stat rows used when not recording; the trailing 0 is still drawn as an id.
     */
    private static short[] basicStatIds = {80, 81, 82, 0};

    /**
     * Stat rows used while recording: the first three show prize, bonus and total, and the rest
     * match the basic list.
     */
    private static short[] fullStatIds = {92, 205, 94, 80, 81, 82, 0, 0};

    private static final short[] recordTitleIds = {222, 223, 224};

    private static final short[] moneyTitleIds = {225, 82};

    private static final short[] extraTitleIds = {226, 227};

    /**
     * Encoded in refreshLabels and shared by every money label built afterward.
     */
    private byte[] dollarBytes;

    private byte[] slashBytes;

    private String cashTitle;

    private String subtitle;

    /**
     * Shared zero-length marker. State 25 checks for it by identity to decide whether to allocate
     * new digit arrays or write into existing ones.
     */
    private byte[] emptyBytes;

    private byte[] spaceBytes;

    /**
     * Small system font for the plain-string quit dialog.
     */
    Font font;

    /**
     * Visible tune option names, set by drawTunerShop while painting and read by
     * handleTuneLevelKey.
     */
    short[] currentItems;

    /**
     * Scans from the last element down and stops at the first match. An empty array gives false.
     */
    private static final boolean containsByte(int b, byte[] arr) {
        int i = arr.length - 1;
        while (i >= 0) {
            if (b == arr[i]) {
                return true;
            }
            i--;
        }
        return false;
    }

    /**
     * Only the space label and the font are built here. Labels that depend on loaded strings or
     * money wait for refreshLabels, and canvas comes from the shared singleton.
     */
    public GameScene() {
        dollarBytes = null;
        slashBytes = null;
        cashTitle = null;
        subtitle = null;
        emptyBytes = null;
        spaceBytes = RacingCanvas.encodeText(" ");
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        selectedIndex = 0;
        pendingTab = -1;
        pendingIndex = -1;
        canvas = RacingCanvas.getInstance();
    }

    /**
     * Rebuilds every label that depends on money, race counts or language strings. runTask calls
     * it, as do the language handler and the first car purchase. Arrays are allocated only once
     * and their elements are replaced, so references held elsewhere see the new content.
     */
    private void refreshLabels() {
        dollarBytes = RacingCanvas.encodeText("$");
        slashBytes = RacingCanvas.encodeText("/");
        cashTitle = canvas.strings[103];
        subtitle = canvas.strings[90];
        if (emptyBytes == null) {
            emptyBytes = new byte[0];
        }
        if (cashLabels == null) {
            cashLabels = new byte[2][];
        }
        cashLabels[0] = dollarBytes;
        cashLabels[1] = RacingCanvas.encodeDigits(canvas.getMoney());
        int bonus = canvas.getDuelRacesRun();
        // With no duel races run, both number cells are spaces around the slash. Otherwise the
        // label reads wins, slash, races.
        if (bonus == 0)
            tabLabels = new byte[][]{RacingCanvas.encodeText(" "), slashBytes, RacingCanvas.encodeText(" ")};
        else
            tabLabels = new byte[][]{RacingCanvas.encodeDigits(canvas.getDuelWins()), slashBytes, RacingCanvas.encodeDigits(bonus)};
        if (canvas.getRacesRun() == 0)
            valueLabels = new byte[][]{slashBytes, slashBytes, slashBytes};
        else
            valueLabels = new byte[][]{
                    RacingCanvas.encodeDigits(canvas.getTopThreeFinishes()), slashBytes, RacingCanvas.encodeDigits(9)
            };
        if (priceLabels == null) {
            priceLabels = new byte[2][];
        }
        priceLabels[0] = dollarBytes;
        priceLabels[1] = emptyBytes;
        if (slotLabels == null) {
            slotLabels = new byte[4][];
        }
        slotLabels[0] = spaceBytes;
        slotLabels[1] = emptyBytes;
        slotLabels[2] = slashBytes;
        slotLabels[3] = emptyBytes;
        if (pageLabels == null) {
            pageLabels = new byte[2][];
        }
        pageLabels[0] = dollarBytes;
        pageLabels[1] = RacingCanvas.encodeDigits(canvas.getLastBonus());
        if (countLabels == null) {
            countLabels = new byte[2][];
        }
        countLabels[0] = dollarBytes;
        countLabels[1] = RacingCanvas.encodeDigits(canvas.getLastPrize());
        if (totalLabels == null) {
            totalLabels = new byte[2][];
        }
        totalLabels[0] = dollarBytes;
        // The total cell is computed from the same two getters, so it always matches the two cells
        // above it.
        totalLabels[1] = RacingCanvas.encodeDigits(canvas.getLastBonus() + canvas.getLastPrize());
        if (pageText == null) {
            pageText = new byte[3][];
        }
        // The page numbers start blank and are filled by loadStatRows when state 26 is entered.
        pageText[0] = RacingCanvas.emptyBytes;
        pageText[1] = slashBytes;
        pageText[2] = RacingCanvas.emptyBytes;
    }

    public void runTask() {
        // progress starts at 0 so paintScreen shows the loading bar until setup below reaches 100.
        progress = 0;
        inputLocked = false;
        exitScreen = -1;
        state = -1;
        nextState = -1;
        cursor = 0;
        selectedItem = -1;
        selectedSlot = -1;
        confirmingNewCareer = false;
        selectedValue = 0;
        timer = 0;
        selectedIndex = 0;
        pendingTab = -1;
        pendingIndex = -1;
        if (languageItems == null) {
            languageItems = new short[5];
        }
        languageItems[0] = 3;
        languageItems[1] = 4;
        languageItems[2] = 5;
        languageItems[3] = 6;
        languageItems[4] = 7;
        // Width is read again on each run, but the cameras below get their aspect only when a
        // world is first created.
        screenWidth = canvas.getWidth();
        aspectRatio = FixedMath.div(screenWidth << 16, 20971520);
        itemsPerPage = 4;
        refreshLabels();
        loadMenus();
        loadTuneLevels();
        acquireMenuAssets();
        // Fixed-point pose values shared by both cameras. The back camera differs only in its
        // third position argument and uses zero for the last argument.
        int cameraX = -17694;
        int cameraY = 419430;
        int cameraZ = 72090;
        int cameraPitch = 0x18000;
        int cameraRoll = -524288;
        int cameraBackZ = 789430;
        // Each world and group is created only once per instance and reused on later runs, along
        // with any nodes already attached.
        if (mainWorld == null) {
            Camera camera = new Camera();
            camera.setPerspective(60.0f, FixedMath.toFloat(aspectRatio), 0.1f, 1000f);
            CameraController.setCameraPose(camera, cameraX, cameraZ, cameraY, 0, cameraPitch, 0, cameraRoll);
            mainWorld = new World();
            // The world turns by toFloat(0x1e0000), which is 30 degrees about the Y axis.
            mainWorld.setOrientation(FixedMath.toFloat(0x1e0000), 0.0f, 1.0f, 0.0f);
            mainWorld.setActiveCamera(camera);
            mainWorld.addChild(camera);
        }
        if (mainGroup == null) {
            mainGroup = new Group();
            // The loaded scene group sits inside mainGroup, so it turns with the car when
            // spinModel rotates that group.
            mainGroup.addChild(canvas.getResources().loadGroup(11));
            mainWorld.addChild(mainGroup);
        }
        if (backWorld == null) {
            Camera backCamera = new Camera();
            backCamera.setPerspective(60.0f, FixedMath.toFloat(aspectRatio), 0.1f, 1000.0f);
            CameraController.setCameraPose(backCamera, cameraX, cameraZ, cameraBackZ, 0, cameraPitch, 0, 0);
            Background background = new Background();
            // With colour clearing off, rendering backWorld keeps what drawCareerMenu has already
            // painted, and the model appears over the 2D panel.
            background.setColorClearEnable(false);
            backWorld = new World();
            backWorld.setBackground(background);
            backWorld.setOrientation(FixedMath.toFloat(0x1e0000), 0.0f, 1.0f, 0.0f);
            backWorld.setActiveCamera(backCamera);
            backWorld.addChild(backCamera);
        }
        if (backGroup == null) {
            backGroup = new Group();
            backWorld.addChild(backGroup);
        }
        canvas.setFadeRate(0x30303);
        canvas.startFadeIn();
        // Set before the first state is chosen, so the first paint of the chosen state is not
        // replaced by the loading bar.
        progress = 100;
        // A preset stateCode opens that state and skips the intro sequence. Otherwise state 2 is
        // queued.
        if (stateCode != -1) {
            setState(stateCode);
        } else {
            // startScreenLeft is set by setState when leaving state 2, so later runs skip the
            // intro and go straight to the career hub when recording, or to the main menu
            // otherwise.
            if (canvas.startScreenLeft) {
                if (canvas.isRecording()) {
                    setState((byte) 11);
                } else {
                    setState((byte) 4);
                }
            } else {
                setNextState((byte) 2);
            }
        }
        canvas.saveGameData();
    }

    private void acquireMenuAssets() {
        // The same flag is released in onDispose, so the two calls pair up over the screen's
        // lifetime.
        canvas.acquireAssets(0x2000000);
    }

    private void setSelectedIndex(short value) {
        // Comparing first avoids a model reload when a cursor move lands on the car already shown.
        if (value != selectedIndex) {
            selectedIndex = value;
            previewCar(value);
        }
    }

    private void loadTrackNameIds() {
        // Reallocated only when the unlocked count changes. Entry i is the name of the i-th
        // unlocked track.
        if (trackNameIds == null || trackNameIds.length != canvas.countUnlockedTracks()) {
            trackNameIds = new short[canvas.countUnlockedTracks()];
        }
        for (int i = 0; i < trackNameIds.length; i++) {
            byte itemId = canvas.findUnlockedTrack(i);
            trackNameIds[i] = canvas.getTrackNameId(itemId);
        }
    }

    private void loadMenus() {
        loadMainMenu();
        // One name id per car slot, so carNameIds can be indexed directly by a slot or by the
        // state-5 cursor.
        if (carNameIds == null || carNameIds.length != canvas.getCarCount()) {
            carNameIds = new short[canvas.getCarCount()];
        }
        for (int i = 0; i < carNameIds.length; i++) {
            carNameIds[i] = canvas.getCarNameId(i);
        }
        loadTrackNameIds();
        // The four setting ids are fixed. Their order must match toggleStates for the first three
        // rows.
        int settingCount = 4;
        if (settingIds == null || settingIds.length != settingCount) {
            settingIds = new short[settingCount];
        }
        int settingIndex = 0;
        settingIds[settingIndex++] = 66;
        settingIds[settingIndex++] = 67;
        settingIds[settingIndex++] = 68;
        settingIds[settingIndex++] = 213;
        loadToggles();
        int subCount = 4;
        if (careerMenu == null || careerMenu.length != subCount) {
            careerMenu = new short[subCount];
        }
        careerMenu[0] = 109;
        careerMenu[1] = 110;
        careerMenu[2] = 111;
        careerMenu[3] = 119;
        // One entry per unlocked event, capped at the number of events.
        int eventCount = Math.min(canvas.getHighestCompleted() + 1, canvas.getEventCount());
        if (eventNames == null || eventNames.length != eventCount) {
            eventNames = new short[eventCount];
        }
        if (eventTracks == null || eventTracks.length != eventCount) {
            eventTracks = new short[eventCount][];
        }
        // Each event's track-name array is reused when its size is unchanged.
        for (byte event = 0; event < eventCount; event++) {
            eventNames[event] = canvas.getEventNameId(event);
            byte trackCount = canvas.getEventSize(event);
            if (eventTracks[event] == null || eventTracks[event].length != trackCount) {
                eventTracks[event] = new short[trackCount];
            }
            for (byte track = 0; track < trackCount; track++) {
                eventTracks[event][track] = canvas.getEventTrackNameId(event, track);
            }
        }
        // A new array is built each call, unlike the other lists.
        raceAgainMenu = new short[2];
        raceAgainMenu[0] = 20;
        raceAgainMenu[1] = 19;
        loadGarageLists();
    }

    /**
     * For each of the four tune types, builds the options the selected car can still buy, starting
     * from its current level. For example, with four options and a current level of 2, the visible
     * arrays hold options 2 and 3, with names, "$" plus cost, and factors. getCursorOffset maps a
     * visible row back to the full list.
     */
    private void loadTuneLevels() {
        // A single encoded dollar sign is shared by every price cell built below.
        byte[] dollar = RacingCanvas.encodeText("$");
        int car = canvas.getSelectedCar();
        tuneTypeNames = canvas.getTuneNameIds();
        tuneTypeTitles = canvas.getTuneTitleIds();
        tuneTypeIcons = canvas.getTuneIconIds();
        if (tuneLevelNames == null || tuneLevelNames.length != 4) {
            tuneLevelNames = new short[4][];
        }
        if (tuneLevelPrices == null || tuneLevelPrices.length != 4) {
            tuneLevelPrices = new byte[4][][][];
        }
        if (tuneLevelLimits == null || tuneLevelLimits.length != 4) {
            tuneLevelLimits = new int[4][];
        }
        // With no selected car (-1) the per-type arrays keep their previous contents, and on
        // the very first call they stay null.
        if (car > -1) {
            for (int i = 0; i < 4; i++) {
                int start = canvas.getTune(car, i);
                short[] names = canvas.getTuneLevelNameIds()[i];
                int[] costs = canvas.getTuneCosts()[i];
                int[] counts = canvas.getTuneFactors()[i];
                // Each array is reallocated only when the type's visible count changes, so
                // revisits allocate nothing.
                if (tuneLevelNames[i] == null || tuneLevelNames[i].length != counts.length - start) {
                    tuneLevelNames[i] = new short[counts.length - start];
                }
                if (tuneLevelPrices[i] == null || tuneLevelPrices[i].length != counts.length - start) {
                    tuneLevelPrices[i] = new byte[counts.length - start][][];
                }
                if (tuneLevelLimits[i] == null || tuneLevelLimits[i].length != counts.length - start) {
                    tuneLevelLimits[i] = new int[counts.length - start];
                }
                int slot = 0;
                // Copies the options from the type's offset onward. slot counts from 0 in the
                // visible arrays.
                for (; start < counts.length; start++) {
                    tuneLevelNames[i][slot] = names[start];
                    if (tuneLevelPrices[i][slot] == null || tuneLevelPrices[i][slot].length != 2) {
                        tuneLevelPrices[i][slot] = new byte[2][];
                    }
                    tuneLevelPrices[i][slot][0] = dollar;
                    // Costs are read at the full-list index, so each visible row shows the price
                    // of its own option.
                    tuneLevelPrices[i][slot][1] = RacingCanvas.encodeDigits(costs[start]);
                    tuneLevelLimits[i][slot] = counts[start];
                    slot++;
                }
            }
        }
    }

    /**
     * The entry with id 29 is present only with a save, so mainMenu indices shift by one depending
     * on isCareerStarted.
     */
    private void loadMainMenu() {
        // Five base entries, or six with a career. With a save the list is 28, 29, 30, 31, 33, 34,
        // and without one, 28, 30, 31, 33, 34.
        int count = 5;
        if (canvas.isCareerStarted())
            count++;
        if (mainMenu == null || mainMenu.length != count) {
            mainMenu = new short[count];
        }
        int index = 0;
        mainMenu[index++] = 28;
        if (canvas.isCareerStarted()) {
            mainMenu[index++] = 29;
        }
        mainMenu[index++] = 30;
        mainMenu[index++] = 31;
        mainMenu[index++] = 33;
        mainMenu[index++] = 34;
    }

    private void loadGarageLists() {
        // Entry 128 is always first. 130 is added only while some cars are unowned, and 127 only
        // when more than one car is owned. Owning 3 of 5 gives 128, 130, 127; owning 1 of 5 gives
        // 128, 130.
        int index = 0;
        if (canvas.getOwnedCount() > 1 && canvas.getOwnedCount() < canvas.getCarCount()) {
            garageMenu = new short[3];
        } else {
            garageMenu = new short[2];
        }
        garageMenu[index++] = 128;
        if (canvas.getOwnedCount() < canvas.getCarCount()) {
            garageMenu[index++] = 130;
        }
        if (canvas.getOwnedCount() > 1) {
            garageMenu[index++] = 127;
        }
        // buyList covers the cars not yet owned and ownedList the owned ones. Their cursor
        // positions map to slots through getUnownedSlot and getOwnedSlot.
        int sellCount = canvas.getCarCount() - canvas.getOwnedCount();
        if (buyList == null || buyList.length != sellCount) {
            buyList = new short[sellCount];
        }
        for (byte i = 0; i < buyList.length; i++) {
            buyList[i] = canvas.getCarNameId(canvas.getUnownedSlot(i));
        }
        if (ownedList == null || ownedList.length != canvas.getOwnedCount()) {
            ownedList = new short[canvas.getOwnedCount()];
        }
        for (byte i = 0; i < ownedList.length; i++) {
            ownedList[i] = canvas.getCarNameId(canvas.getOwnedSlot(i));
        }
    }

    /**
     * Each toggle shows 69 when on and 70 when off, in the same order as the first three
     * settingIds: sound, vibration, tutorial.
     */
    private void loadToggles() {
        int count = 3;
        if (toggleStates == null || toggleStates.length != count) {
            toggleStates = new short[count];
        }
        toggleStates[0] = canvas.isSoundOn() ? (short) 69 : (short) 70;
        toggleStates[1] = canvas.isVibrateOn() ? (short) 69 : (short) 70;
        toggleStates[2] = canvas.tutorialSeen ? (short) 69 : (short) 70;
    }

    /**
     * Sets the canvas's selected car, then drops the current models so the new car's display load
     * can begin.
     */
    private void previewCar(int car) {
        canvas.setSelectedCar(car);
        clearModels();
    }

    /**
     * Nodes are removed from both groups because either spin method may have attached them. The
     * next spinModel or spinSecondaryModel tick attaches the new roots once loadCarDisplay's load
     * reports isLoaded.
     */
    private void clearModels() {
        if (model != null) {
            mainGroup.removeChild(model);
            backGroup.removeChild(model);
        }
        if (secondaryModel != null) {
            mainGroup.removeChild(secondaryModel);
            backGroup.removeChild(secondaryModel);
        }
        model = null;
        secondaryModel = null;
        canvas.loadCarDisplay();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Releases the asset flag taken by acquireMenuAssets and detaches the car nodes from both
     * groups before asking the canvas for a collection.
     */
    public void onDispose() {
        canvas.releaseAssets(0x2000000);
        if (mainGroup != null) {
            // state 11 adds the nodes to backGroup
            if (model != null) {
                mainGroup.removeChild(model);
                backGroup.removeChild(model);
                model = null;
            }
            if (secondaryModel != null) {
                mainGroup.removeChild(secondaryModel);
                backGroup.removeChild(secondaryModel);
                secondaryModel = null;
            }
        }
        canvas.requestGc(false);
    }

    public void onTick(int elapsed) {
        // Stops all animation and timer work while input is locked after the fade has finished.
        if (inputLocked && canvas.isFadeDone()) {
            return;
        }
        // Shared animations advance on every tick, whatever the state.
        canvas.advanceAnims(elapsed);
        switch (state) {
            case -1:
            default:
                break;
            case 0:
                // The timer is positive only after entry set it, so this logo wait runs once and
                // then queues state 2.
                if (timer > 0) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        setNextState((byte) 2);
                        System.gc();
                    }
                }
                break;
            case 2:
                // After 3000 ms the start screen queues the load screen and drops backImage, since
                // state 0 is the only state that draws it.
                if (timer > 0) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        setNextState((byte) 3);
                        backImage = null;
                        System.gc();
                    }
                }
                break;
            case 3:
                // After 2000 ms the volume level goes up by one, capped at 3, so stage 1 becomes
                // 2. The menu is queued either way.
                if (timer > 0) {
                    timer -= elapsed;
                    if (timer <= 0) {
                        int stage = canvas.getVolumeLevel();
                        if (stage < 3) {
                            canvas.setVolumeLevel(stage + 1);
                            setNextState((byte) 4);
                        } else {
                            setNextState((byte) 4);
                        }
                    }
                }
                break;
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
                // List screens with no 3D view only animate their slot sprites.
                canvas.getAnimations().updateSlots(elapsed);
                break;
            case 5:
            case 12:
            case 13:
            case 17:
            case 18:
            case 23:
            case 24:
                // Re-evaluated every tick so the page mode follows the money: 6 when the current
                // option is affordable, 0 when it is not or the type is empty.
                if (state == 13) {
                    int offset = getCursorOffset();
                    if (tuneLevelNames[selectedTuneType].length != 0) {
                        if (canvas.getMoney() >= canvas.getTuneCosts()[selectedTuneType][offset]) {
                            canvas.setSoftKeys(3, 6);
                        } else {
                            canvas.setSoftKeys(3, 0);
                        }
                    } else {
                        canvas.setSoftKeys(3, 0);
                    }
                }
                canvas.getAnimations().updateSlots(elapsed);
                spinModel(elapsed);
                break;
            case 11:
                // The career hub turns backGroup, because state 11 attaches the model there.
                spinSecondaryModel(elapsed);
                canvas.getAnimations().updateSlots(elapsed);
                break;
            case 14:
            // Confirmation and completion screens turn the model but run no slot animations.
            case 20:
            case 22:
            case 29:
                spinModel(elapsed);
                break;
            case 19:
            case 21:
                if (state == 21 || state == 19) {
                    // Buy screens set the second soft key to 6 only when the money covers the
                    // price of the car under the cursor. For example, 5000 against a price of 8000
                    // gives 0.
                    if (canvas.getMoney() >= canvas.getCarPrice(selectedIndex)) {
                        canvas.setSoftKeys(3, 6);
                    } else {
                        canvas.setSoftKeys(3, 0);
                    }
                } else {
                    canvas.setSoftKeys(3, 6);
                }
                canvas.getAnimations().updateSlots(elapsed);
                spinModel(elapsed);
                break;
            case 34:
                // After the 5000 ms set on entry, the blackout message gives way to the main menu.
                timer -= elapsed;
                if (timer <= 0) {
                    setNextState((byte) 4);
                }
                break;
        }
        // State 32 is the launch fade. Once it completes, the chosen track goes to the canvas and
        // state 33 switches to screen 1.
        if (state == 32 && canvas.isFadeDone()) {
            canvas.setCursorA(selectedItem);
            exitScreen = 1;
            setState((byte) 33);
        }
    }

    private int getCursorOffset() {
        // tuneLevelNames keeps only the tail of the full option list, starting at
        // getTune. This maps the visible row back to the full list. With 4 options, 2
        // shown and cursor 1, the result is 1 + 4 - 2 = 3. It assumes the names and counts arrays
        // of a type have the same length.
        return cursor + canvas.getTuneLevelNameIds()[selectedTuneType].length - tuneLevelNames[selectedTuneType].length;
    }

    private void spinModel(int elapsed) {
        // On the first tick after a load, the car and shadow roots are taken from the canvas and
        // attached. Later ticks turn the group instead.
        if (model == null && canvas.isLoaded()) {
            model = canvas.takeCarRoot();
            mainGroup.addChild(model);
            secondaryModel = canvas.takeShadowRoot();
            mainGroup.addChild(secondaryModel);
        } else if (model != null && model.isRenderingEnabled() && canvas.isLoaded()) {
            // Adds elapsed times 2949/65536 degrees. A 100 ms tick adds 294900, about 4.5 degrees.
            // The value keeps growing without wrapping.
            rotation += FixedMath.mul(elapsed << 16, 2949);
            mainGroup.setOrientation(FixedMath.toFloat(rotation), 0.0f, 1.0f, 0.0f);
        }
    }

    private void spinSecondaryModel(int elapsed) {
        // Works like spinModel, but uses backGroup so the model appears in backWorld on the career
        // hub.
        if (model == null && canvas.isLoaded()) {
            model = canvas.takeCarRoot();
            backGroup.addChild(model);
            secondaryModel = canvas.takeShadowRoot();
            backGroup.addChild(secondaryModel);
        } else if (model != null && model.isRenderingEnabled() && canvas.isLoaded()) {
            rotation += FixedMath.mul(elapsed << 16, 2949);
            backGroup.setOrientation(FixedMath.toFloat(rotation), 0.0f, 1.0f, 0.0f);
        }
    }

    public void paintScreen(Graphics g) {
        // States 0 and 2 paint even during loading. Every other state waits until the task is
        // finished and progress has reached 100; until then the header and loading bar are shown.
        // States with no case, such as 32 and 33, draw nothing.
        if ((isFinished() && progress >= 100) || state == 2 || state == 0) {
            switch (state) {
                case 0:
                    drawBackground(g);
                    break;
                case 2:
                    drawStartScreen(g);
                    break;
                case 3:
                    drawLoadScreen(g);
                    break;
                case 4:
                    drawMenu(g);
                    break;
                case 5:
                    drawCarChoice(g);
                    break;
                case 6:
                    drawTrackChoice(g);
                    break;
                case 7:
                    drawOptions(g);
                    break;
                case 8:
                    drawLanguages(g);
                    break;
                case 9:
                    drawHelp(g);
                    break;
                case 10:
                    drawAbout(g);
                    break;
                case 11:
                    drawCareerMenu(g);
                    break;
                case 12:
                case 13:
                case 14:
                    drawTunerShop(g);
                    break;
                case 15:
                    drawEvents(g);
                    break;
                case 16:
                    drawEventTracks(g);
                    break;
                case 17:
                    drawGarage(g);
                    break;
                case 18:
                    drawMyCars(g);
                    break;
                case 19:
                case 21:
                    drawBuyCar(g);
                    break;
                case 20:
                case 22:
                    // The confirmation panel is drawn over the turning car only after the fade-in
                    // ends.
                    renderWorld(g, true);
                    if (!canvas.isFading()) {
                        drawPanel(g, 126);
                    }
                    break;
                case 23:
                    drawSellCar(g);
                    break;
                case 24:
                    renderWorld(g, true);
                    if (!canvas.isFading()) {
                        drawPanel(g, 127);
                    }
                    break;
                case 25:
                    drawRankPanel(g);
                    break;
                case 26:
                    drawDetailGrid(g);
                    break;
                case 27:
                    drawWeekComplete(g);
                    break;
                case 28:
                    drawCareerProgress(g);
                    break;
                case 29:
                    drawCareerComplete(g);
                    break;
                case 30:
                    drawCareerStats(g);
                    break;
                case 31:
                    drawRaceAgain(g);
                    break;
                case 34:
                    drawBlackout(g);
                    break;
                case 35:
                    drawHeader(g);
                    drawPanel(g, 17);
                    break;
                case 36:
                    drawHeader(g);
                    drawPanel(g, 213);
                    break;
                case 37:
                    drawQuitDialog(g);
                    break;
            }

        } else {
            drawHeader(g);
            canvas.drawLoadingBar(g, progress);
        }
    }

    private void drawBackground(Graphics g) {
        // White fill with backImage at a fixed offset of 33, 50.
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.drawImage(backImage, 33, 50, 0);
    }

    private void drawQuitDialog(Graphics g) {
        // Uses a fixed 320-pixel height for the fill and clip, and fixed positions for the two
        // soft-key labels at the bottom.
        int panelY = canvas.getHeight() / 2;
        g.setColor(0);
        g.setClip(0, 0, canvas.getWidth(), 320);
        g.fillRect(0, 0, canvas.getWidth(), 320);
        g.setColor(0xffffff);
        g.setFont(font);
        // showPromo picks which of the two three-line messages is centred around mid-height.
        if (showPromo) {
            g.drawString("更多精彩游戏", canvas.getWidth() / 2, panelY - 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString("尽在游戏频道", canvas.getWidth() / 2, panelY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("wap.games.example", canvas.getWidth() / 2, panelY + 20, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("你确定访问", canvas.getWidth() / 2, panelY - 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString(" 游戏频道 ", canvas.getWidth() / 2, panelY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("并退出游戏吗？", canvas.getWidth() / 2, panelY + 20, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("是", 0, 302, 0);
        g.drawString("否", 223, 302, 0);
    }

    private void drawHeader(Graphics g) {
        canvas.getAnimations().drawLayer(g, 103, 0, 0, 0);
    }

    private void drawFrameBar(Graphics g) {
        canvas.getAnimations().drawLayer(g, 116, 0, 0, 0);
    }

    private void drawTitle(Graphics g, short id) {
        // -1 asks drawTitleAt for its default height of 14.
        drawTitleAt(g, id, -1);
    }

    private void drawTitleAt(Graphics g, short id, int y) {
        int ty = y == -1 ? 14 : y;
        g.setColor(0);
        // A black 100 by 23 box behind the centred title, starting 10 pixels above the text
        // centre.
        g.fillRect(canvas.getCenterX() - 50, ty - 10, 100, 23);
        canvas.drawStringById(g, id, canvas.getCenterX(), ty, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawTitleButtons(Graphics g, short id, boolean arrows) {
        int cx = canvas.getCenterX();
        int ty = 32;
        canvas.getAnimations().drawLayer(g, 118, 0, cx, ty);
        // The text width is 132 minus twice the shift: 122 with arrows, leaving room for them, and
        // 142 without.
        int shift = arrows ? 5 : -5;
        if (arrows) {
            canvas.getAnimations().drawLayer(g, 83, 0, cx - 66, ty);
            canvas.getAnimations().drawLayer(g, 100, 0, cx + 66, ty);
        }
        ImageFont fontRef = canvas.getImageFont(1);
        canvas.drawAnim(0, g, id, fontRef, cx, ty, (cx + 66 - shift) - (cx - 66 + shift), Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawLanguages(Graphics g) {
        drawHeader(g);
        canvas.drawListBox(g, 0, 100, languageItems, cursor);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawStartScreen(Graphics g) {
        canvas.getAnimations().applyColor(g, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.getAnimations().drawLayer(g, 50, 0, canvas.getCenterX(), canvas.getCenterY());
    }

    private void drawLoadScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.getAnimations().drawLayer(g, 89, 0, canvas.getCenterX(), canvas.getCenterY());
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawBackdrop(Graphics g) {
        canvas.getAnimations().drawLayer(g, 103, 0, 0, 0);
    }

    private void drawMenu(Graphics g) {
        if (confirmingNewCareer) {
            drawHeader(g);
            drawPanel(g, 30);
            canvas.drawBottomBarIfNeeded(g);
        } else {
            drawBackdrop(g);
            int offset = 10;
            int rowH = 18;
            int pad = 5;
            // + binds before >>, so half the list height is subtracted from the centre. Six
            // entries give (108 + 10 + 5) >> 1 = 61, so the list starts 61 pixels above centre.
            int height = mainMenu.length * rowH + offset + pad >> 1;
            int top = canvas.getCenterY() - height;
            canvas.drawListBox(g, 0, top, mainMenu, cursor, RacingCanvas.rowWidth, 18, 5, 5, 5, 5, 25, true);
            canvas.drawBottomBarIfNeeded(g);
        }
    }

    private void drawTrackChoice(Graphics g) {
        drawHeader(g);
        drawTitleAt(g, (short) 124, 74);
        int rowH = 18;
        // Centred the same way as drawMenu. The scrolling list shows up to 8 rows of 144-pixel
        // width.
        int height = trackNameIds.length * rowH + 10 + 5 >> 1;
        int y = canvas.getCenterY() - height;
        canvas.drawScrollingList(g, 0, y, trackNameIds, 8, cursor, 144, 18, 5, 5, 5, 5, 16, true);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawStatBar(Graphics g, int x, int y, int labelId, int value, int progress, boolean showBar) {
        int spacing = 4;
        int rightEdge = canvas.getWidth() - spacing;
        // The bar is 93 pixels wide at the right edge. 6094848 is 93 << 16, so a 16.16 progress of
        // 32768 (0.5) shifts the foreground layer 46 pixels to the right of barStart.
        int barStart = rightEdge - 93;
        canvas.drawStringById(g, labelId, spacing, y, Graphics.VCENTER | Graphics.LEFT);
        int barBg = 81;
        int barFg = 97;
        canvas.getAnimations().drawLayer(g, barBg, 0, rightEdge, y);
        // The clip limits the shifted foreground to the bar area and is reset to the full screen
        // afterward.
        g.setClip(barStart, 0, canvas.getWidth() - barStart, canvas.getHeight());
        int shift = FixedMath.mul(progress, 6094848) >> 16;
        canvas.getAnimations().drawLayer(g, barFg, 0, shift + barStart, y);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    private void drawStats(Graphics g, boolean showPrice, boolean showDetails) {
        int cx = canvas.getCenterX();
        int rowGap = 18;
        int rowY = 50;
        // Stays 0 when details are off, so each bar shows the car's base stats. With details, each
        // bar gets that type's current tune level.
        byte value = 0;
        if (showDetails) {
            value = canvas.getTune(selectedIndex, 0);
        }
        drawStatBar(g, cx, rowY, 159, canvas.getTune(selectedIndex, 0), canvas.calcTopSpeedBar(selectedIndex, value), showDetails);
        rowY += rowGap;
        if (showDetails) {
            value = canvas.getTune(selectedIndex, 1);
        }
        drawStatBar(g, cx, rowY, 160, canvas.getTune(selectedIndex, 1), canvas.calcAccelerationBar(selectedIndex, value), showDetails);
        rowY += rowGap;
        if (showDetails) {
            value = canvas.getTune(selectedIndex, 2);
        }
        drawStatBar(g, cx, rowY, 161, canvas.getTune(selectedIndex, 2), canvas.calcHandlingBar(selectedIndex, value), showDetails);
        rowY += rowGap;
        if (showDetails) {
            value = canvas.getTune(selectedIndex, 3);
        }
        drawStatBar(g, cx, rowY, 163, canvas.getTune(selectedIndex, 3), canvas.calcNitroBar(selectedIndex, value), showDetails);
        if (showPrice) {
            // The price badge uses priceLabels, which the buy and sell handlers update as the
            // cursor moves.
            int bx = canvas.getCenterX() + 50;
            int by = 120;
            canvas.getAnimations().drawLayer(g, 88, 0, bx, by);
            canvas.drawTextLines(g, priceLabels, canvas.getImageFont(1), bx, by, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawCarChoice(Graphics g) {
        renderWorld(g, true);
        drawTitle(g, (short) 123);
        // In state 5 the cursor is the car slot itself, so carNameIds is indexed by it directly.
        drawTitleButtons(g, carNameIds[cursor], true);
        drawStats(g, false, false);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawOptions(Graphics g) {
        drawBackdrop(g);
        LevelRenderer lr = canvas.getAnimations();
        int rowH = 18;
        int offset = -54;
        int textOff = 46;
        int barOff = 56;
        int anchor = Graphics.VCENTER | Graphics.LEFT;
        int tabW = lr.getSpanWidth(102, 0);
        int tabX = (canvas.getWidth() - tabW) >> 1;
        int labelX = tabX + 5 + 2;
        ImageFont fontRef = canvas.getImageFont(1);
        int cx = canvas.getCenterX();
        int ty = 130;
        lr.applyColor(g, 0);
        g.fillRect(tabX, ty, tabW, 16);
        canvas.drawStringById(g, 31, labelX, 138, Graphics.VCENTER | Graphics.LEFT);
        ty += 22;
        int color = g.getColor();
        g.setColor(50, 50, 50);
        g.fillRect(tabX, 145, tabW, 73);
        g.setColor(color);

        // Rows run 18 pixels apart from y 152. Toggle rows reserve 56 pixels for their value box,
        // and the last row reserves only 21.
        for (int i = 0; i < settingIds.length; i++) {
            if (i == cursor) {
                lr.drawLayer(g, 83, 0, cx + barOff, ty);
            }
            int textW;
            if (i < toggleStates.length) {
                textW = tabW - 8 - 56;
            } else {
                textW = tabW - 8 - 21;
            }
            // The highlighted row is drawn by drawAnim with the width limit. Other rows are
            // clipped to the same width by hand, then the clip is restored.
            if (i == cursor) {
                canvas.drawAnim(0, g, settingIds[i], fontRef, cx + offset, ty, textW, anchor);
            } else {
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipW = g.getClipWidth();
                int savedClipH = g.getClipHeight();
                g.setClip(cx + offset, savedClipY, textW, savedClipH);
                canvas.drawStringById(g, settingIds[i], cx + offset, ty, anchor);
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            }
            if (i < toggleStates.length) {
                lr.drawLayer(g, 72, 0, cx + textOff, ty);
                canvas.drawStringById(g, toggleStates[i], cx + textOff, ty, Graphics.VCENTER | Graphics.RIGHT);
            }
            ty += rowH;
        }
        ty -= 3;
        lr.drawLayer(g, 102, 0, cx, ty);

        g.setColor(255, 255, 255);
        g.drawString("按确认键", 80, 250, 0);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void renderWorld(Graphics g, boolean active) {
        // Returns only when active is requested and the model is still loading. An inactive render
        // still draws the world, with the car hidden.
        if (!(!active || canvas.isLoaded())) {
            return;
        }
        Graphics3D g3d = canvas.getGraphics3D();
        // The mainGroup enable flag decides whether the models are switched for this one render
        // and switched back afterwards. Models not attached yet are not switched.
        boolean wasActive = mainGroup.isRenderingEnabled();
        if (wasActive != active && model != null) {
            model.setRenderingEnable(active);
            secondaryModel.setRenderingEnable(active);
        }

        // releaseTarget sits in finally so the graphics context is freed even if render throws.
        try {
            g3d.bindTarget(g, true, 0);
            g3d.setViewport(0, 0, screenWidth, 320);
            g3d.render(mainWorld);
        } finally {
            g3d.releaseTarget();
        }

        if (wasActive != active && model != null) {
            model.setRenderingEnable(wasActive);
            secondaryModel.setRenderingEnable(wasActive);
        }

        // fill the strip below the 3D viewport
        int bottom = canvas.getHeight() - 0 - 320 - 1;
        canvas.getAnimations().applyColor(g, 0);
        g.fillRect(0, 321, canvas.getWidth(), bottom);
    }

    private void renderBackWorld(Graphics g) {
        if (!canvas.isLoaded()) {
            return;
        }
        Graphics3D g3d = canvas.getGraphics3D();
        try {
            // Drawn 5 pixels higher than mainWorld, into whatever 2D content is already on the
            // context.
            g3d.bindTarget(g);
            g3d.setViewport(0, -5, screenWidth, 320);
            g3d.render(backWorld);
        } finally {
            g3d.releaseTarget();
        }
    }

    private void drawHelp(Graphics g) {
        drawHeader(g);
        canvas.drawTextPanel(g, 34);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawAbout(Graphics g) {
        drawHeader(g);
        canvas.drawTextPanel(g, 33);
        canvas.drawBottomBarIfNeeded(g);
    }

    /**
     * The order matters: the 2D stats panel is drawn first, the back world renders the car over
     * it, and the list box goes last so it stays on top of the model.
     */
    private void drawCareerMenu(Graphics g) {
        drawHeader(g);
        drawTitleAt(g, (short) 102, 74);
        ImageFont fontRef = canvas.getImageFont(1);
        int cx = canvas.getCenterX();
        int rowY = 130;
        int leftEdge = cx - 72;
        int rightEdge = cx + 72;
        canvas.getAnimations().drawLayer(g, 96, 0, cx, rowY);
        canvas.drawTextLines(g, cashLabels, fontRef, rightEdge, rowY - 43, Graphics.TOP | Graphics.RIGHT);
        int rowH = 18;
        int valueY = rowY - 32;
        canvas.drawStringById(g, 104, leftEdge, valueY - 7, Graphics.TOP | Graphics.LEFT);
        canvas.drawTextLines(g, valueLabels, fontRef, rightEdge, valueY, Graphics.TOP | Graphics.RIGHT);
        int labelY = rowY - 21 + 8;
        int labelY2 = labelY + rowH;
        canvas.drawStringById(g, 108, leftEdge, labelY - 6, Graphics.TOP | Graphics.LEFT);
        int nameWidth = RacingCanvas.rowWidth + 13;
        canvas.drawAnim(1, g, canvas.getCarNameId(canvas.getSelectedCar()), fontRef, leftEdge, labelY2, nameWidth, Graphics.TOP | Graphics.LEFT);
        renderBackWorld(g);
        canvas.drawListBox(g, 0, rowY + 80, careerMenu, cursor);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawTunerShop(Graphics g) {
        ImageFont fontRef = canvas.getImageFont(1);
        LevelRenderer renderer = canvas.getAnimations();
        renderWorld(g, true);
        drawUnderlay(g);
        // State 12 shows the four type icons. States 13 and 14 show the options of
        // selectedTuneType.
        if (state == 12) {
            drawTitle(g, (short) 109);
            drawTitleButtons(g, tuneTypeNames[cursor], true);
            // One icon per type, 38 pixels apart, with a frame over the one under the cursor.
            for (int i = 0; i < 4; i++) {
                int iconY = 60;
                int step = 38;
                int baseX = canvas.getCenterX() - 57;
                renderer.drawLayer(g, tuneTypeIcons[i], 0, baseX + (i * step), iconY);
                if (i == cursor) {
                    renderer.drawLayer(g, 85, 0, baseX + (i * step), iconY);
                }
            }
        } else {
            drawTitle(g, (short) 109);
            drawTitleButtons(g, tuneTypeTitles[selectedTuneType], false);
            int cx = canvas.getCenterX();
            short[] names = tuneLevelNames[selectedTuneType];
            currentItems = names;
            byte[][][] cells = tuneLevelPrices[selectedTuneType];
            // An empty type shows the caption that state 13's setup wrapped, instead of rows.
            if (cells.length == 0) {
                int top = 60;
                int lineH = 16;
                canvas.drawWrapped(g, fontRef, lineH, cx, top, Graphics.TOP | Graphics.HCENTER);
            } else {
                int top = 53;
                int lineH = 20;
                int left = cx - 74;
                int right = cx + 74;
                int y = top;
                // Each option row is 20 pixels tall on a black strip, and the cursor row gets a
                // red outline.
                for (int i = 0; i < cells.length; i++) {
                    g.setColor(0);
                    g.fillRect(40, y - 10, 160, 20);
                    canvas.drawStringById(g, names[i], left, y + 8, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.drawTextLines(g, cells[i], canvas.getImageFont(1), right, y + 8 - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    if (i == cursor) {
                        g.setColor(255, 0, 0);
                        g.drawRect(40, y - 10, 160, 18);
                    }
                    y += lineH;
                }
                int rowEnd = y;
                // One-based slot of the highlighted option in the full list. With a current level
                // of 2 and cursor 0, it is 3, and the bar shows that level's stat.
                int cellIndex = getCursorOffset() + 1;
                int calc = canvas.calcStatBar(selectedIndex, selectedTuneType, cellIndex);
                drawStatBar(g, 0, rowEnd + 10, tuneTypeNames[selectedTuneType], cellIndex, calc, true);
                if (state == 14) {
                    y += lineH;
                    // The confirmation box is centred in the space below the stat bar. Three
                    // wrapped lines give 3 * 17 + 4 = 55 pixels of height.
                    int listHeight = canvas.getWrappedLineCount() * 17 + 4;
                    int panelX = cx - 75;
                    int panelY = y + ((canvas.getHeight() - y - 17 - listHeight) >> 1);
                    g.setColor(0);
                    g.fillRect(panelX - 5, panelY - 5, 160, listHeight + 10);
                    canvas.getAnimations().applyColor(g, 14);
                    g.fillRect(panelX, panelY, 150, listHeight);
                    canvas.drawWrapped(g, fontRef, 17, canvas.getCenterX(), panelY + (listHeight >> 1) - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawEvents(Graphics g) {
        drawFrameBar(g);
        drawTitleAt(g, (short) 111, 74);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        int rowX = 41;
        int rowY = 119;
        int rowH = 55;
        // Must match the eventCount used in loadMenus so that eventNames covers every row.
        int count = Math.min(canvas.getHighestCompleted() + 1, canvas.getEventCount());
        for (int i = 0; i < count; i++) {
            g.setColor(0);
            // Each row is 55 pixels below the last.
            g.fillRect(rowX - 8, rowY - 6 + (i * rowH), 60, 25);
            renderer.drawLayer(g, canvas.getEventSpriteId((byte) i), 0, rowX, rowY + (i * 55) + 10);
            if (i == cursor) {
                canvas.drawAnim(0, g, eventNames[i], fontRef, rowX, rowY + 5 + (i * 55), 120, Graphics.VCENTER | Graphics.LEFT);
            } else {
                canvas.drawStringById(g, eventNames[i], rowX, rowY + 5 + (i * 55), Graphics.VCENTER | Graphics.LEFT);
            }
            if (i == cursor) {
                renderer.drawLayer(g, 49, 0, rowX, rowY + (i * 55) + 10);
            }
        }

        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawEventTracks(Graphics g) {
        drawHeader(g);
        int top = 90;
        drawTitleAt(g, (short) 111, 74);
        int labelY = top + 25;
        int left = canvas.getCenterX() - 73;
        // Event banner and track list. Completed tracks get a tick drawn beside their row.
        canvas.getAnimations().drawLayer(g, canvas.getEventTitleId(activeEvent), 0, canvas.getCenterX(), top + 10);
        canvas.drawStringById(g, 112, left, top + 10, Graphics.VCENTER | Graphics.LEFT);
        canvas.drawListBox(g, 0, labelY, eventTracks[activeEvent], cursor);
        int y = labelY + 10;
        int x = left;
        for (byte b = 0; b < eventTracks[activeEvent].length; b++) {
            if (canvas.isCompleted(activeEvent, b)) {
                canvas.getAnimations().drawLayer(g, 54, 0, x, y + 4);
            }
            // Steps by rowHeight so each tick lines up with a drawListBox row.
            y += RacingCanvas.rowHeight;
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawUnderlay(Graphics g) {
        int rowH = 20;
        int pad = 6;
        int cx = canvas.getCenterX();
        // A black 80 by 20 box above the bottom edge, holding the cash title and the money digits.
        int bottom = canvas.getHeight() - 0 - 7;
        int left = (cx - 40) - rowH;
        canvas.getAnimations().applyColor(g, 0);
        g.fillRect(left, bottom - rowH, 80, rowH);
        canvas.drawString(g, cashTitle, cx - 60, 295, 0);
        canvas.drawTextLines(g, cashLabels, canvas.getImageFont(1), cx, bottom - pad, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawGarage(Graphics g) {
        // false hides the car for this frame while still drawing the scene.
        renderWorld(g, false);
        drawTitle(g, (short) 110);
        // Moves the list up by one row height per extra entry, so longer garage lists stay above
        // centre.
        int y = canvas.getCenterY() - ((garageMenu.length - 1) * RacingCanvas.rowHeight) - RacingCanvas.gapY - RacingCanvas.paddingY;
        canvas.drawListBox(g, 0, y, garageMenu, cursor);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawBuyCar(Graphics g) {
        renderWorld(g, true);
        drawTitle(g, (short) 126);
        drawTitleButtons(g, carNameIds[selectedIndex], true);
        drawStats(g, true, true);
        drawUnderlay(g);
        // Draws the extra layer only when the car under the cursor costs more than the current
        // money.
        if (canvas.getMoney() < canvas.getCarPrice(selectedIndex)) {
            drawLoad(g);
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawSellCar(Graphics g) {
        renderWorld(g, true);
        drawTitle(g, (short) 127);
        drawTitleButtons(g, carNameIds[selectedIndex], true);
        drawStats(g, true, true);
        drawUnderlay(g);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawMyCars(Graphics g) {
        renderWorld(g, true);
        drawTitle(g, garageMenu[0]);
        // Side arrows show only when there is another owned car to move to.
        boolean multi = canvas.getOwnedCount() > 1;
        drawTitleButtons(g, carNameIds[selectedIndex], multi);
        drawStats(g, false, true);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawRankPanel(Graphics g) {
        drawFrameBar(g);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        int[] values = canvas.getFinishTimes();
        // Without finish times the box has one row, sized to string 162 plus 10 pixels. With
        // times, each finisher adds 11 pixels; four rows give 44, and the box is centred on that
        // plus header and footer.
        int rowCount = values == null ? 1 : values.length;
        int rowH = 11;
        int totalH = rowCount * rowH;
        int pad = 5;
        int headH = 16;
        int pad2 = 8;
        int width = 146;
        if (values == null) {
            int placeholder = 10;
            width = canvas.measureString(162, fontRef) + placeholder;
        }
        int boxW = width + 10;
        int top = (canvas.getHeight() - (totalH + headH + pad2)) >> 1;
        int rowsTop = top + headH;
        int rowsBottom = rowsTop + totalH;
        int left = (canvas.getCenterX() - (width >> 1)) - 5;
        int innerLeft = left + pad;
        int innerRight = innerLeft + width;
        int labelX = innerLeft + 6;
        int valueX = innerRight - 21;
        renderer.applyColor(g, 0);
        g.fillRect(left, top, boxW, 16);
        g.fillRect(left, rowsTop, pad, totalH);
        g.fillRect(innerRight, rowsTop, pad, totalH);
        g.fillRect(left, rowsBottom, boxW, pad2);
        renderer.applyColor(g, 2);
        g.fillRect(innerLeft, rowsTop, width, totalH);
        if (values == null) {
            renderer.applyColor(g, 0);
            g.fillRect(innerLeft, rowsTop, width, 20);
            canvas.drawStringById(g, 162, canvas.getCenterX(), (rowsTop + 3) + 2, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            canvas.drawTextLines(g, slotLabels, canvas.getImageFont(3), innerRight - 2, top + 8, Graphics.VCENTER | Graphics.RIGHT);
            for (int i = 0; i < values.length; i++) {
                // The row at the player's finishing index gets highlight layer 111.
                if (i == canvas.getRaceResult()) {
                    renderer.drawLayer(g, 111, 0, left, rowsTop + (i * rowH));
                }
                int rowTextY = (rowsTop + (i * rowH)) + 3;
                canvas.drawTextLines(g, rowLabels[i], fontRef, labelX, rowTextY, Graphics.TOP | Graphics.LEFT);
                canvas.drawTextLines(g, rowValues[i], fontRef, valueX, rowTextY, Graphics.TOP | Graphics.RIGHT);
            }
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawDetailGrid(Graphics g) {
        drawFrameBar(g);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        canvas.getImageFont(3);
        // Recording chooses the eight-row list, otherwise the four-row one.
        short[] list = canvas.isRecording() ? fullStatIds : basicStatIds;
        // Rows on the last page are the remainder, or a full page when the list divides evenly. 8
        // rows at 4 per page give two full pages.
        int rowCount = list.length % itemsPerPage == 0 ? itemsPerPage : list.length % itemsPerPage;
        int rowsThisPage = pageIndex == pageCount - 1 ? rowCount : itemsPerPage;
        int rowH = renderer.getSpanHeight(112, 0);
        int rowW = renderer.getSpanWidth(112, 0);
        int gridH = rowsThisPage * rowH;
        int pad = 5;
        int headH = renderer.getSpanHeight(58, 0);
        int pad2 = 21;
        int pad3 = 8;
        int totalH = headH + gridH + pad2 + pad3;
        int boxW = rowW + (pad * 2);
        int top = (canvas.getHeight() - totalH) >> 1;
        int rowsTop = top + headH;
        int left = (canvas.getWidth() - boxW) >> 1;
        int innerLeft = left + pad;
        int midX = innerLeft + (rowW >> 1);
        int headY = top + renderer.getMarkerY(58, 0, 0);
        int headY2 = top + renderer.getMarkerY(58, 0, 1);
        int headY3 = top + renderer.getMarkerY(58, 0, 2);
        int innerRight = (innerLeft + rowW) - 26;
        int arrowX = innerRight - 26;
        int bottomY = (rowsTop + gridH) + pad2 - 9;
        int cellX = (midX + renderer.getMarkerX(112, 0, 0)) - 4;
        int cellX2 = midX + renderer.getMarkerX(112, 0, 1);
        int cellY = (rowsTop + renderer.getMarkerY(112, 0, 0)) - 3;
        int cellY2 = rowsTop + renderer.getMarkerY(112, 0, 1);
        renderer.drawLayer(g, 58, 0, midX, top);
        renderer.applyColor(g, 0);
        g.fillRect(left, rowsTop, pad, gridH + pad2);
        g.fillRect(innerLeft + rowW, rowsTop, pad, gridH + pad2);
        g.fillRect(left, rowsTop + gridH + pad2, boxW, pad3);
        renderer.applyColor(g, 14);
        g.fillRect(innerLeft, rowsTop + gridH, rowW, pad2);
        canvas.drawStringById(g, 79, midX, headY, Graphics.TOP | Graphics.HCENTER);
        canvas.drawStringById(g, 88, arrowX, bottomY, Graphics.VCENTER | Graphics.RIGHT);
        // The back and forward arrow layers appear only when there is a page in that direction.
        if (pageIndex > 0) {
            renderer.drawLayer(g, 91, 0, innerRight - 16, bottomY);
        }
        if (pageIndex < pageCount - 1) {
            renderer.drawLayer(g, 110, 0, innerRight + 16, bottomY);
        }
        for (int i = 0; i < rowsThisPage; i++) {
            int index = i + (itemsPerPage * pageIndex);
            renderer.drawLayer(g, rowChecked[index] ? 90 : 112, 0, midX, rowsTop + (i * rowH));
            // Ids 82 and 94 are drawn from getStringAt as plain strings. Every other id goes
            // through drawStringById.
            if (list[index] == 82) {
                canvas.drawString(g, canvas.getStringAt(82), cellX, cellY + (i * rowH), Graphics.TOP | Graphics.LEFT);
            } else if (list[index] == 94) {
                canvas.drawString(g, canvas.getStringAt(94), cellX, cellY + (i * rowH), Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawStringById(g, list[index], cellX, cellY + (i * rowH), Graphics.TOP | Graphics.LEFT);
            }
            canvas.drawTextLines(g, statRows[index], fontRef, cellX2, cellY2 + (i * rowH), Graphics.TOP | Graphics.RIGHT);
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    /**
     * Called on entry to state 26. It resets paging and builds value cells for every row of the
     * active list, so drawDetailGrid can index statRows and rowChecked with the same row number.
     */
    private void loadStatRows() {
        short[] list = canvas.isRecording() ? fullStatIds : basicStatIds;
        pageIndex = 0;
        // Integer division: 8 / 4 gives 2 pages and 4 / 4 gives 1.
        pageCount = list.length / itemsPerPage;
        pageText[0] = RacingCanvas.encodeDigits(pageIndex + 1);
        pageText[2] = RacingCanvas.encodeDigits(pageCount);
        int tab = canvas.getRecordSlot();
        byte[] triple = RacingCanvas.encodeText("///");

        headerTexts = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(FixedMath.toString2DP(canvas.getPendingResult() >> 7)), RacingCanvas.encodeText(" ")};
        int bestTime = canvas.getBestTime(tab);
        int bestLap = canvas.getBestLap(tab);
        int topPrize = canvas.getTopPrize(tab);
        int prize = canvas.getLastPrize();
        int bonus = canvas.getLastBonus();
        int total = prize + bonus;
        statRows = new byte[list.length][][];
        System.out.println("m_trackStatsBytes.length " + statRows.length);
        int offset = 0;
        // With the eight-row list, the first three rows hold prize, bonus and total. offset 3
        // moves the shared rows down past them.
        if (statRows.length > 4) {
            offset = 3;
            statRows[0] = new byte[][]{dollarBytes, RacingCanvas.encodeDigits(prize / defaultLevel)};
            statRows[1] = new byte[][]{dollarBytes, RacingCanvas.encodeDigits(bonus / defaultLevel)};
            statRows[2] = new byte[][]{dollarBytes, RacingCanvas.encodeDigits(total)};

            rowChecked = new boolean[]{false, false, false, canvas.bestTimeChanged, canvas.bestLapChanged, canvas.topPrizeChanged, true, false};
        } else {

            rowChecked = new boolean[]{canvas.bestTimeChanged, canvas.bestLapChanged, canvas.topPrizeChanged, true};
        }

        // A zero record shows "///" instead of a time or amount.
        if (bestTime == 0) {
            statRows[0 + offset] = new byte[][]{triple};
        } else {
            statRows[0 + offset] = RacingCanvas.formatTime(bestTime);
        }
        if (bestLap == 0) {
            statRows[1 + offset] = new byte[][]{triple};
        } else {
            statRows[1 + offset] = RacingCanvas.formatTime(bestLap);
        }
        if (topPrize == 0) {
            statRows[2 + offset] = new byte[][]{triple};
        } else {
            statRows[2 + offset] = new byte[][]{dollarBytes, RacingCanvas.encodeDigits(topPrize * defaultLevel)};
        }
        // Row 3 plus offset gets two space cells, whatever the race result.
        switch (canvas.getRaceResult()) {
            case 0:
                statRows[3 + offset] = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(" ")};
                break;
            case 1:
                statRows[3 + offset] = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(" ")};
                break;
            case 2:
                statRows[3 + offset] = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(" ")};
                break;
            default:
                statRows[3 + offset] = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(" ")};
        }
        // Only the eight-row list has a row after the race-result row.
        if (offset != 0)
            statRows[4 + offset] = new byte[][]{RacingCanvas.encodeText(" "), RacingCanvas.encodeText(" ")};
    }

    private void drawWeekComplete(Graphics g) {
        drawFrameBar(g);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        canvas.getImageFont(3);
        int topLayer = 63;
        int bottomLayer = 77;
        int cx = canvas.getCenterX();
        int topY = 65;
        int cardY = 115;
        int left = cx - 75;
        int bottomY = canvas.getHeight() - 32;
        int midY = bottomY - 32;
        // The race's event picks the upper card, and the following event picks the lower one.
        byte tier = canvas.getRaceEvent();
        int aY = topY + renderer.getMarkerY(topLayer, 0, 0);
        int bY = topY + renderer.getMarkerY(topLayer, 0, 1);
        int cY = bottomY + renderer.getMarkerY(bottomLayer, 0, 0);
        int dY = bottomY + renderer.getMarkerY(bottomLayer, 0, 1);
        int lineH = 9;
        // tier + 1 << 1 means (tier + 1) << 1. Tier 0 uses entries 0 and 2. eventNames and
        // eventLayerIds must both reach the tier after the selected one.
        renderer.drawLayer(g, KeyCodes.eventLayerIds[tier << 1], 0, left, cardY);
        canvas.drawStringById(g, 113, cx, aY, Graphics.TOP | Graphics.HCENTER);
        canvas.drawWrapped(g, fontRef, lineH, cx, bY, Graphics.TOP | Graphics.HCENTER);
        canvas.drawStringById(g, eventNames[tier], left, cardY, Graphics.VCENTER | Graphics.LEFT);
        renderer.drawLayer(g, bottomLayer, 0, cx, bottomY);
        renderer.drawLayer(g, KeyCodes.eventLayerIds[tier + 1 << 1], 0, left, midY);
        canvas.drawStringById(g, 115, cx, cY - 4, Graphics.TOP | Graphics.HCENTER);
        canvas.drawStringById(g, eventNames[tier + 1], left, midY, Graphics.VCENTER | Graphics.LEFT);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawBlackout(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Shows the caption wrapped by state 34's setup on black for the 5 seconds counted down in
        // onTick.
        canvas.drawWrapped(g, canvas.getImageFont(1), 10, canvas.getCenterX(), canvas.getCenterY(), Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawCareerProgress(Graphics g) {
        drawFrameBar(g);
        int w = canvas.getWidth() - 20;
        int h = canvas.getHeight() - 50;
        int left = (canvas.getWidth() >> 1) - (w >> 1);
        int top = (canvas.getHeight() >> 1) - (h >> 1);
        int padding = 10;
        int textW = w - padding - padding;
        ImageFont fontRef = canvas.getImageFont(1);
        int lineH = fontRef.lineHeight() + 4;
        int centerX = canvas.getWidth() >> 1;
        int pad = 5;
        int bottomY = canvas.getHeight() - 25 - pad - pad;
        canvas.getAnimations().applyColor(g, 0);
        g.fillRect(left, top, w, h);
        canvas.getAnimations().applyColor(g, 14);
        g.fillRect(left + pad, top + pad, w - pad - pad, h - pad - pad);

        // wrapMessage replaces the wrapped text on each call, so each caption must be drawn and
        // its line count read before the next message is wrapped.
        canvas.wrapMessage(228, fontRef, textW);
        canvas.drawWrapped(g, fontRef, lineH, centerX, 35, Graphics.TOP | Graphics.HCENTER);
        int topH = canvas.getWrappedLineCount() * lineH;
        canvas.wrapMessage(229, fontRef, textW);
        canvas.drawWrapped(g, fontRef, lineH, centerX, bottomY, Graphics.BOTTOM | Graphics.HCENTER);
        int bottomH = canvas.getWrappedLineCount() * lineH;

        // centre the line between the two captions
        int displayY = 35 + topH
                + ((canvas.getHeight() - (canvas.getHeight() - bottomY + bottomH) - (35 + topH)) >> 1);
        canvas.getAnimations().applyColor(g, 3);
        g.fillRect(15, displayY - 2, w - pad - pad, lineH);
        // The middle line depends on getHighestCompleted: 1 shows 231, 2 shows 232, and anything
        // else shows 233.
        switch (canvas.getHighestCompleted()) {
            case 1:
                canvas.drawStringById(g, 231, centerX, displayY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                canvas.drawStringById(g, 232, centerX, displayY, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                canvas.drawStringById(g, 233, centerX, displayY, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawCareerComplete(Graphics g) {
        renderWorld(g, true);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        canvas.getImageFont(3);
        int boxY = 6;
        int bottomLayer = 73;
        int cx = canvas.getCenterX();
        int y1 = boxY + renderer.getMarkerY(95, 0, 0);
        int y2 = boxY + renderer.getMarkerY(95, 0, 1);
        int bottomY = canvas.getHeight() - 18;
        int y3 = bottomY + renderer.getMarkerY(bottomLayer, 0, 0);
        int lineH = 9;
        renderer.drawLayer(g, 95, 0, cx, boxY);
        canvas.drawStringById(g, 113, cx, y1, Graphics.TOP | Graphics.HCENTER);
        canvas.drawStringById(g, 116, cx, y2, Graphics.TOP | Graphics.HCENTER);
        renderer.drawLayer(g, bottomLayer, 0, cx, bottomY);
        canvas.drawWrapped(g, fontRef, lineH, cx, y3 - 10, Graphics.TOP | Graphics.HCENTER);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawCareerStats(Graphics g) {
        drawFrameBar(g);
        LevelRenderer renderer = canvas.getAnimations();
        ImageFont fontRef = canvas.getImageFont(1);
        canvas.getImageFont(3);
        int top = 65;
        int layer = 78;
        int cx = canvas.getCenterX();

        // Row positions come from layer 78's markers, so the layout follows the art. Record rows
        // are 19 pixels apart and the others 18.
        int y1 = top + renderer.getMarkerY(layer, 0, 0);
        int recordX = cx + renderer.getMarkerX(layer, 0, 1);
        int recordY = top + renderer.getMarkerY(layer, 0, 1);
        int moneyX = cx + renderer.getMarkerX(layer, 0, 2);
        int moneyY = 10 + top + renderer.getMarkerY(layer, 0, 2);
        int right = cx + renderer.getMarkerX(layer, 0, 3);
        int extraY = 10 + top + renderer.getMarkerY(layer, 0, 3);
        canvas.drawStringById(g, 118, cx, y1, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < recordTitleIds.length; i++) {
            canvas.drawStringById(g, recordTitleIds[i], recordX, recordY + i * 19, Graphics.TOP | Graphics.LEFT);
            canvas.drawTextLine(g, recordLabels[i], fontRef, right, recordY + i * 19, Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < moneyTitleIds.length; i++) {
            canvas.drawStringById(g, moneyTitleIds[i], moneyX, moneyY + i * 18, Graphics.TOP | Graphics.LEFT);
            canvas.drawTextLines(g, moneyLabels[i], fontRef, right, moneyY + i * 18, Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < extraTitleIds.length; i++) {
            canvas.drawStringById(g, extraTitleIds[i], moneyX, extraY + (i * 18), Graphics.TOP | Graphics.LEFT);
            // Row 0 prints the owned-car count. Row 1 prints the most-used car's name and is moved
            // a further 18 pixels down, to extraY + 36.
            if (i == 0) {
                canvas.drawTextLine(g, extraLabels[i], fontRef, right, extraY + (i * 18) + (i == 1 ? 18 : 0), Graphics.TOP | Graphics.RIGHT);
            } else {
                canvas.drawAnim(i, g, DataTables.carTextIds[canvas.getMostUsedCar()], fontRef, right, extraY + (i * 18) + (i == 1 ? 18 : 0), 150, Graphics.TOP | Graphics.RIGHT);
            }
        }
        canvas.drawBottomBarIfNeeded(g);
    }

    private void loadCareerStats() {
        // Built on entry to state 30, so the screen shows the counts from that moment.
        recordLabels = new byte[][]{RacingCanvas.encodeDigits(canvas.getRacesRun()), RacingCanvas.encodeDigits(canvas.getRaceWins()), RacingCanvas.encodeDigits(canvas.getTopThreeFinishes())};
        moneyLabels = new byte[][][]{{dollarBytes, RacingCanvas.encodeDigits(canvas.getTotalEarned())}, {dollarBytes, RacingCanvas.encodeDigits(canvas.getTopPrizeOverall())}};
        extraLabels = new byte[][]{RacingCanvas.encodeDigits(canvas.getOwnedCount()), {0}};
    }

    private void drawRaceAgain(Graphics g) {
        drawFrameBar(g);
        drawTitle(g, (short) 77);
        int y = canvas.getCenterY() - RacingCanvas.rowHeight - RacingCanvas.gapY - RacingCanvas.paddingY;
        canvas.drawListBox(g, 0, y, raceAgainMenu, cursor);
        // The black strip behind string 95 is at fixed coordinates, while the text is 23 pixels
        // above the list.
        int barY = y - 23;
        g.setColor(0);
        g.fillRect(42, 103, 160, 20);
        canvas.drawStringById(g, 95, canvas.getCenterX(), barY, Graphics.VCENTER | Graphics.HCENTER);
        canvas.drawBottomBarIfNeeded(g);
    }

    private void drawPanel(Graphics g, int titleId) {
        LevelRenderer renderer = canvas.getAnimations();
        // The panel covers 41123/65536 of the height and 58089/65536 of the width. At 240 by 320
        // that is 212 by 200, placed at 14, 60.
        int h = (canvas.getHeight() * 41123) >> 16;
        int w = (canvas.getWidth() * 58089) >> 16;
        int top = (canvas.getHeight() - h) >> 1;
        int titleY = top + 16;
        int bodyH = h - 16 - 8;
        int left = (canvas.getWidth() - w) >> 1;
        int innerLeft = left + 5;
        int innerW = w - 10;
        int centerX = innerLeft + (innerW >> 1);
        int centerY = titleY + (bodyH >> 1);
        renderer.applyColor(g, 0);
        g.fillRect(left, top, w, 16);
        g.fillRect(left, titleY, 5, bodyH);
        g.fillRect(innerLeft + innerW, titleY, 5, bodyH);
        g.fillRect(left, titleY + bodyH, w, 8);
        renderer.applyColor(g, 14);
        g.fillRect(innerLeft, titleY, innerW, bodyH);
        canvas.drawStringById(g, titleId, innerLeft + 2, top + 8, Graphics.VCENTER | Graphics.LEFT);
        canvas.drawWrapped(g, canvas.getImageFont(1), 18, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        canvas.drawBottomBarIfNeeded(g);
    }

    public void onInput(int keys, int action) {
        // Applying a queued state uses up this input call, so no key reaches the new screen's
        // handler until the next call.
        if (canvas.isFadeDone() && nextState != -1) {
            setState(nextState);
            canvas.startFadeIn();
            nextState = -1;
            return;
        }
        // Input arriving during a fade is ignored.
        if (canvas.isFading()) {
            return;
        }
        // The key bits and the action code reach every handler as they are.
        switch (state) {
            case 0:
            case 2:
                handleIdle(keys, action);
                break;
            case 4:
                if (confirmingNewCareer) {
                    handleNewCareerConfirm(keys, action);
                    break;
                }
                handleMenuKey(keys, action);
                break;
            case 5:
                handleCarChoice(keys, action);
                break;
            case 6:
                handleTrackChoice(keys, action);
                break;
            case 7:
                handleOptionsKey(keys, action);
                break;
            case 8:
                handleLanguageKey(keys, action);
                break;
            case 9:
            case 10:
                handleTextKey(keys, action);
                break;
            case 11:
                handleCareerMenuKey(keys, action);
                break;
            case 12:
                handleTuneTypeKey(keys, action);
                break;
            case 13:
                handleTuneLevelKey(keys, action);
                break;
            case 14:
                handleTuneConfirm(keys, action);
                break;
            case 15:
                handleEventKey(keys, action);
                break;
            case 16:
                handleEventTrackKey(keys, action);
                break;
            case 17:
                handleGarageKey(keys, action);
                break;
            case 18:
                handleMyCarsKey(keys, action);
                break;
            case 19:
            case 21:
                handleBuyList(keys, action);
                break;
            case 20:
            case 22:
                handleBuyConfirm(keys, action);
                break;
            case 23:
                handleSellList(keys, action);
                break;
            case 24:
                handleSellConfirm(keys, action);
                break;
            case 25:
                handleResultsKey(keys, action);
                break;
            case 26:
                handleScroll(keys, action);
                break;
            case 27:
                handleWeekCompleteKey(keys, action);
                break;
            case 28:
                handleCareerProgressKey(keys, action);
                break;
            case 29:
                handleCareerCompleteKey(keys, action);
                break;
            case 30:
                handleCareerStatsKey(keys, action);
                break;
            case 31:
                handleRaceAgainKey(keys, action);
                break;
            case 35:
                handleQuitKey(keys, action);
                break;
            case 36:
                handleResetKey(keys, action);
                break;
            case 37:
                handleQuitDialogKey(keys, action);
                break;
            default:
                break;
        }
    }

    private void handleQuitDialogKey(int keys, int action) {
        // Action 9 opens the channel page and stops everything. The other keys stop the game if
        // the promo version is showing, or return to the main menu.
        if (action == 9) {
            canvas.resetKeyState();
            canvas.app.openChannelPage();
            canvas.stopAll();
        } else if (action == 10 || action == 3) {
            if (showPromo) {
                canvas.resetKeyState();
                canvas.stopAll();
            } else {
                canvas.resetKeyState();
                exitScreen = -1;
                setState((byte) 4);
            }
        }
    }

    private void handleLanguageKey(int keys, int action) {
        switch (navigate(keys, action, languageItems.length, 0)) {
            case 1:
                // The cursor index is the language. Labels are rebuilt because cashTitle and
                // subtitle come from canvas.strings.
                canvas.applyLanguage(cursor);
                canvas.saveSettings();
                refreshLabels();
                if (state == 8)
                    setState((byte) 7);
                break;
            case 2:
                if (state == 8)
                    setState((byte) 7);
                break;
            default:
                break;
        }
    }

    private void handleIdle(int keys, int action) {
    }

    private void handleMenuKey(int keys, int action) {
        switch (navigate(keys, action, mainMenu.length, 0)) {
            case 1:
                switch (mainMenu[cursor]) {
                    case 28:
                        setNextState((byte) 5);
                        break;
                    case 29:
                        // Entries 29 and 30 need an activated order dialog unless the debug flag
                        // is set; otherwise purchaseGame runs and the menu stays.
                        if (canvas.app.orderDialog.isActivated() == false && MonkeyApp.debugFlag == false) {
                            canvas.app.purchaseGame();
                            break;
                        }
                        setNextState((byte) 11);
                        break;
                    case 30:
                        if (canvas.app.orderDialog.isActivated() == false && MonkeyApp.debugFlag == false) {
                            canvas.app.purchaseGame();
                            break;
                        }
                        // With a career already saved, starting a new one needs confirmation
                        // first, because state 19's entry calls resetGame.
                        if (canvas.isCareerStarted()) {
                            showNewCareerConfirm();
                            break;
                        }
                        setNextState((byte) 19);
                        break;
                    case 31:
                        setNextState((byte) 7);
                        break;
                    case 33:
                        setNextState((byte) 10);
                        break;
                    case 34:
                        setNextState((byte) 9);
                        break;
                    case 248:
                        setNextState((byte) 37);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setState((byte) 35);
                break;
            default:
                break;
        }
    }

    private void handleResultsKey(int keys, int action) {
        // One opponent goes through the order check to the after-race routing. A pending result
        // goes to the hub or the menu. Anything else goes through the order check to the stats
        // pages of state 26.
        if ((keys & 0x1020) != 0 || action == 2) {

            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            canvas.getSound().play(8);
            if (canvas.getOpponentCount() == 1) {
                if (canvas.app.orderDialog.isActivated() == false && MonkeyApp.debugFlag == false) {
                    canvas.app.purchaseGame();
                    setNextState((byte) 4);
                } else {
                    showNextAfterRace();
                }
            } else if (canvas.resultPending) {
                if (canvas.isRecording()) {
                    setNextState((byte) 11);
                } else {
                    setNextState((byte) 4);
                }
            } else {
                if (canvas.app.orderDialog.isActivated() == false && MonkeyApp.debugFlag == false) {
                    canvas.app.purchaseGame();
                    setNextState((byte) 4);
                } else {
                    setNextState((byte) 26);
                }
            }
        }
    }

    private void handleRaceAgainKey(int keys, int action) {
        if (navigate(keys, action, raceAgainMenu.length, 0) == 1) {
            // Id 19 relaunches using the current record slot as the track id.
            if (raceAgainMenu[cursor] == 19) {
                canvas.resetKeyState();
                selectedItem = (byte) canvas.getRecordSlot();
                canvas.getSound().play(8);
                racesStarted++;
                setNextState((byte) 32);
            } else {
                canvas.resetKeyState();
                canvas.getSound().play(7);
                if (canvas.isRecording()) {
                    openEventTracks();
                } else {
                    setNextState((byte) 4);
                }
            }
        }
    }

    /**
     * Action 9 leaves through state 33 with exitScreen -1, which calls stopAll.
     */
    private void handleQuitKey(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            exitScreen = -1;
            setState((byte) 33);
            showPromo = true;
        } else if (action == 10 || action == 3) {
            canvas.resetKeyState();
            setState((byte) 4);
        }
    }

    private void handleScroll(int keys, int action) {
        // Up keys go back one page and down keys forward one, each only when a page exists in that
        // direction. Select keys or action 2 continue the race flow, and action 3 returns to the
        // results table.
        if ((keys & 0x8010) != 0 && pageIndex > 0) {
            canvas.clearKeyBits(32784);
            pageIndex--;
            pageText[0] = RacingCanvas.encodeDigits(pageIndex + 1);
        } else if ((keys & 0x10040) != 0 && pageIndex < pageCount - 1) {
            canvas.clearKeyBits(65600);
            pageIndex++;
            pageText[0] = RacingCanvas.encodeDigits(pageIndex + 1);
        } else if ((keys & 0x1020) == 0 && action != 2) {
            if (action == 3) {
                canvas.resetKeyState();
                canvas.getSound().play(7);
                setNextState((byte) 25);
            }
        } else {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            canvas.getSound().play(8);
            showNextAfterRace();
        }
    }

    private void handleWeekCompleteKey(int keys, int action) {
        // Either branch returns to the career hub.
        if ((keys & 0x1020) != 0 || action == 4) {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            if (canvas.isLevelUnlocked()) {
                setNextState((byte) 11);
            } else {
                setNextState((byte) 11);
            }
        }
    }

    private void handleCareerProgressKey(int keys, int action) {
        if ((keys & 0x1020) != 0 || action == 4) {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            // Finishing every event leads to the career stats screen; otherwise the hub.
            if (canvas.getHighestCompleted() == canvas.getEventCount()) {
                setNextState((byte) 30);
            } else {
                setNextState((byte) 11);
            }
        }
    }

    private void handleCareerCompleteKey(int keys, int action) {
        if ((keys & 0x1020) != 0 || action == 4) {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            if (canvas.isLevelUnlocked()) {
                setNextState((byte) 30);
            } else {
                setNextState((byte) 30);
            }
        }
    }

    private void handleCareerStatsKey(int keys, int action) {
        if ((keys & 0x1020) != 0 || action == 4) {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            setNextState((byte) 11);
        }
    }

    private void showNewCareerConfirm() {
        // confirmingNewCareer sends both drawMenu and state-4 input to the start confirmation
        // until hideNewCareerConfirm clears it.
        confirmingNewCareer = true;
        // The 130-pixel wrap feeds drawPanel's text, and soft keys 10 and 9 match the action codes
        // handleNewCareerConfirm checks.
        canvas.wrapMessage(122, canvas.getImageFont(1), 130);
        canvas.setSoftKeys(10, 9);
    }

    private void hideNewCareerConfirm() {
        confirmingNewCareer = false;
        canvas.setSoftKeys(7, 6);
    }

    private void handleNewCareerConfirm(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            canvas.getSound().play(8);
            // Queues state 19, whose entry resets the game before showing the first-car list.
            setNextState((byte) 19);
        } else if (action == 10 || action == 3) {
            canvas.resetKeyState();
            canvas.getSound().play(7);
            hideNewCareerConfirm();
        }
    }

    private boolean canNavigate() {
        // On the settings screen the first three rows are toggles. Refusing select here lets the
        // 0x1020 key fall through to the select-mask branch, which returns 4, and handleOptionsKey
        // flips the toggle there.
        if (state == 7 && cursor < 3) {
            return false;
        }
        return true;
    }

    // returns 1 select, 2 back, 3 cursor moved, 4 side key, 0 nothing
    private byte navigate(int keys, int action, int count, int flags) {
        // Select wins over every other input: a select-mask key when canNavigate allows it, or
        // action 6, 9 or 2. Back is next, then down, up and the side keys.
        if (((keys & 0x1020) != 0 && canNavigate()) || action == 6 || action == 9 || action == 2) {
            canvas.resetKeyState();
            canvas.clearKeyBits(4128);
            canvas.getSound().play(8);
            return 1;
        }
        if (action == 3 || action == 10 || action == 7) {
            canvas.resetKeyState();
            canvas.getSound().play(7);
            return 2;
        }
        // Flag bit 1 chooses the other key masks for down, up and side keys. Flag bit 2 clamps at
        // the ends instead of wrapping.
        int downMask = (flags & 1) != 0 ? 65600 : 16640;
        int upMask = (flags & 1) != 0 ? 32784 : 8196;
        int selectMask = (flags & 1) != 0 ? 24836 : 102512;
        boolean isDown = (keys & downMask) != 0;
        boolean isUp = (keys & upMask) != 0;
        boolean isSelect = (keys & selectMask) != 0;
        if (isDown) {
            canvas.clearKeyBits(downMask);
            // With count 4 and cursor 3, moving down wraps to 0, or stays at 3 when bit 2 is set.
            cursor = (byte) (cursor + 1);
            if (cursor >= count) {
                if ((flags & 2) != 0) {
                    cursor = (byte) (count - 1);
                } else {
                    cursor = 0;
                }
            }
            canvas.getSound().play(10);
            return 3;
        }
        if (isUp) {
            canvas.clearKeyBits(upMask);
            cursor = (byte) (cursor - 1);
            if (cursor < 0) {
                if ((flags & 2) != 0) {
                    cursor = 0;
                } else {
                    cursor = (byte) (count - 1);
                }
            }
            canvas.getSound().play(10);
            return 3;
        }
        if (isSelect) {
            canvas.clearKeyBits(selectMask);
            if (canvas.isSoundOn()) {
                canvas.getSound().play(9);
            }
            return 4;
        }
        return 0;
    }

    private void handleCarChoice(int keys, int action) {
        switch (navigate(keys, action, canvas.getCarCount(), 1)) {
            case 1:
                setNextState((byte) 6);
                break;
            case 2:
                setNextState((byte) 4);
                break;
            case 3:
                // Each cursor move previews that car at once, because state 5's cursor is the car
                // slot.
                setSelectedIndex(cursor);
                break;
            default:
                break;
        }
    }

    private void handleTrackChoice(int keys, int action) {
        // Flag 2 clamps, so the cursor stops at the first and last unlocked track.
        switch (navigate(keys, action, canvas.countUnlockedTracks(), 2)) {
            case 1:
                // A duel is one opponent; any other race has three.
                if (MonkeyApp.duelMode) {
                    canvas.setOpponentCount((byte) 1);
                } else {
                    canvas.setOpponentCount((byte) 3);
                }
                // Items picked from this grid carry no event selection. handleEventTrackKey
                // passes its event and row instead.
                canvas.setRaceState(false, (byte) -1, (byte) -1);
                byte itemId = canvas.findUnlockedTrack(cursor);
                canvas.setTrackIndex(itemId);
                // The record slot is looked up from the track id and later read by the results and
                // stats screens.
                canvas.setRecordSlot((byte) canvas.findRecordSlot(itemId));
                selectedItem = itemId;
                racesStarted++;
                setNextState((byte) 32);
                break;
            case 2:
                setNextState((byte) 5);
                break;
            default:
                break;
        }
    }

    private void handleOptionsKey(int keys, int action) {
        switch (navigate(keys, action, settingIds.length, 0)) {
            case 1:
                short entry = settingIds[cursor];
                if (entry == 213) {
                    // A state switch without a fade, so the reset panel appears over the options
                    // at once.
                    setState((byte) 36);
                } else if (entry == 2) {
                    setState((byte) 8);
                }
                break;
            case 2:
                setNextState((byte) 4);
                break;
            case 4:
                // Side keys flip whichever toggle is under the cursor. The labels are then rebuilt
                // and the settings saved.
                entry = settingIds[cursor];
                if (entry == 66) {
                    canvas.setSoundOn(!canvas.isSoundOn());
                    canvas.getSound().play(8);
                } else if (entry == 67) {
                    canvas.setVibrateOn(!canvas.isVibrateOn());
                    canvas.vibrate(400);
                } else if (entry == 68) {
                    canvas.tutorialSeen = !canvas.tutorialSeen;
                }
                loadToggles();
                canvas.saveSettings();
                break;
            default:
                break;
        }
    }

    private void handleResetKey(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            canvas.resetGame(true);
            // The menu is rebuilt because the reset may remove the career entry.
            loadMainMenu();
            setNextState((byte) 4);
        } else if (action == 10 || action == 3) {
            canvas.resetKeyState();
            setState((byte) 7);
            // Set after setState, because state 7's entry resets the cursor to 0, so the highlight
            // lands back on the reset row.
            cursor = 3;
        }
    }

    private void handleTextKey(int keys, int action) {
        // Paging runs on every key. Only action 3 leaves for the menu.
        canvas.handlePaging(keys, action);
        if (action == 3) {
            canvas.resetKeyState();
            canvas.getSound().play(7);
            setNextState((byte) 4);
        }
    }

    private void handleCareerMenuKey(int keys, int action) {
        switch (navigate(keys, action, careerMenu.length, 0)) {
            case 1:
                switch (careerMenu[cursor]) {
                    case 109:
                        setNextState((byte) 12);
                        break;
                    case 110:
                        setNextState((byte) 17);
                        break;
                    case 111:
                        setNextState((byte) 15);
                        break;
                    case 119:
                        setNextState((byte) 4);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setNextState((byte) 4);
                break;
            default:
                break;
        }
    }

    private void handleTuneTypeKey(int keys, int action) {
        switch (navigate(keys, action, tuneTypeNames.length, 1)) {
            case 1:
                // Switched immediately rather than queued, so state 13's setup still sees state 12
                // and takes selectedTuneType from the cursor.
                setState((byte) 13);
                break;
            case 2:
                setNextState((byte) 11);
                break;
            default:
                break;
        }
    }

    private void handleTuneLevelKey(int keys, int action) {
        // The money label is refreshed on every input, so it reflects a purchase made in state 14.
        byte result = navigate(keys, action, tuneLevelNames[selectedTuneType].length, 0);
        if (tuneLevelNames[selectedTuneType].length == 0) {
            cursor = 0;
        }
        cashLabels[1] = RacingCanvas.encodeDigits(canvas.getMoney());
        switch (result) {
            case 1:
                if (tuneLevelNames[selectedTuneType].length != 0) {
                    int offset = getCursorOffset();
                    int cost = canvas.getTuneCosts()[selectedTuneType][offset];
                    // currentItems is set by drawTunerShop, so the screen must have been painted
                    // once. The check holds only when cursor plus the full option count equals 4.
                    // With a full list of four, that is only the first shown row.
                    if (canvas.getMoney() >= cost && offset == 4 - currentItems.length) {
                        setState((byte) 14);
                    }
                }
                break;
            case 2:
                setState((byte) 12);
                break;
            default:
                break;
        }
    }

    private void handleTuneConfirm(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            // Slots are 1-based, matching the cellIndex that drawTunerShop passes to calcStatBar.
            byte slot = (byte) (getCursorOffset() + 1);
            canvas.setTuneLevel(canvas.getSelectedCar(), selectedTuneType, slot);
            canvas.getSound().play(8);
            // Re-entering 13 reloads the tune lists, so the bought level drops off the front of
            // the visible options.
            setState((byte) 13);
        } else if (action == 10) {
            canvas.resetKeyState();
            canvas.getSound().play(7);
            setState((byte) 13);
        }
    }

    private void handleEventKey(int keys, int action) {
        // The count must match eventNames, or the cursor could pass the last drawn row.
        switch (navigate(keys, action, Math.min(canvas.getHighestCompleted() + 1, canvas.getEventCount()), 0)) {
            case 1:
                setNextState((byte) 16);
                break;
            case 2:
                setNextState((byte) 11);
                break;
            default:
                break;
        }
    }

    private void handleEventTrackKey(int keys, int action) {
        switch (navigate(keys, action, eventTracks[activeEvent].length, 0)) {
            case 1:
                // The cursor is the row within activeEvent, and the track id and record slot are
                // both looked up through that pair.
                selectedItem = canvas.getEventTrack(activeEvent, cursor);
                canvas.setTrackIndex(selectedItem);
                canvas.setRecordSlot(canvas.getEventRecordSlot(activeEvent, cursor));
                if (MonkeyApp.duelMode) {
                    canvas.setOpponentCount((byte) 1);
                } else {
                    canvas.setOpponentCount((byte) 3);
                }
                canvas.setRaceState(true, activeEvent, cursor);
                racesStarted++;
                setNextState((byte) 32);
                break;
            case 2:
                setNextState((byte) 15);
                break;
            default:
                break;
        }
    }

    private void handleGarageKey(int keys, int action) {
        switch (navigate(keys, action, garageMenu.length, 0)) {
            case 1:
                switch (garageMenu[cursor]) {
                    case 127:
                        setNextState((byte) 23);
                        return;
                    case 128:
                    // 129 leads to the owned-car screen just like 128.
                    case 129:
                        setNextState((byte) 18);
                        return;
                    case 130:
                        setNextState((byte) 21);
                        return;
                    default:
                        return;
                }
            case 2:
                setNextState((byte) 11);
                break;
            default:
                break;
        }
    }

    private void handleBuyList(int keys, int action) {
        // The list is the unowned cars. States 19 and 21 both use it, and confirming goes to 20 or
        // 22 to match.
        byte result = navigate(keys, action, canvas.getCarCount() - canvas.getOwnedCount(), 1);
        cashLabels[1] = RacingCanvas.encodeDigits(canvas.getMoney());
        switch (result) {
            case 1:
                if (canvas.getMoney() >= canvas.getCarPrice(selectedIndex)) {
                    // Nothing happens when the money is short; drawBuyCar shows the overlay for
                    // that case.
                    setState(state == 21 ? (byte) 22 : (byte) 20);
                }
                break;
            case 2:
                if (state == 19) {
                    // The main menu is rebuilt on the way out because a purchase may have changed
                    // isCareerStarted.
                    loadMainMenu();
                    setNextState((byte) 4);
                    break;
                }
                setNextState((byte) 17);
                break;
            case 3:
                selectedValue = buyList[cursor];
                // The cursor indexes unowned cars, so it is mapped to a real slot before
                // previewing and pricing.
                setSelectedIndex(canvas.getUnownedSlot(cursor));
                priceLabels[1] = RacingCanvas.encodeDigits(canvas.getCarPrice(selectedIndex));
                break;
            default:
                break;
        }
    }

    private void handleBuyConfirm(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            if (canvas.getMoney() >= canvas.getCarPrice(selectedIndex)) {
                // State 20 is the first car of a new career, so the career flag is set and the
                // labels and track list are rebuilt.
                if (state == 20) {
                    canvas.setCareerStarted(true);
                    refreshLabels();
                    loadTrackNameIds();
                }
                // The slot is read before buyCar, because buying changes the unowned order.
                byte chosen = canvas.getUnownedSlot(cursor);
                canvas.buyCar(chosen);
                loadMainMenu();
                loadGarageLists();
                // With more than one car the owned list opens. A sole car becomes the career car
                // and play goes straight to the hub.
                if (canvas.getOwnedCount() > 1) {
                    setNextState((byte) 18);
                } else {
                    canvas.setCareerCar(chosen);
                    setNextState((byte) 11);
                }
            }
        } else if (action == 10 || action == 3) {
            canvas.resetKeyState();
            setState(state == 22 ? (byte) 21 : (byte) 19);
        }
    }

    private void handleSellList(int keys, int action) {
        switch (navigate(keys, action, canvas.getOwnedCount(), 1)) {
            case 1:
                setState((byte) 24);
                break;
            case 2:
                setNextState((byte) 17);
                break;
            case 3:
                selectedValue = ownedList[cursor];
                setSelectedIndex(canvas.getOwnedSlot(cursor));
                priceLabels[1] = RacingCanvas.encodeDigits(canvas.getSellValue(selectedIndex));
                break;
            default:
                break;
        }
    }

    private void handleSellConfirm(int keys, int action) {
        if (action == 9) {
            canvas.resetKeyState();
            // The slot is read before sellCar, because selling changes the owned order.
            byte teamSlot = canvas.getOwnedSlot(cursor);
            canvas.sellCar(teamSlot);
            loadGarageLists();
            // With one car left, that car becomes the career car, since the owned list would have
            // only one row.
            if (canvas.getOwnedCount() > 1) {
                setNextState((byte) 18);
            } else {
                canvas.setCareerCar(canvas.getOwnedSlot((byte) 0));
                setNextState((byte) 17);
            }
        } else if (action == 10 || action == 3) {
            canvas.resetKeyState();
            setState((byte) 23);
        }
    }

    private void handleMyCarsKey(int keys, int action) {
        switch (navigate(keys, action, canvas.getOwnedCount(), 1)) {
            case 1:
                // When the first garage entry is 129, select does nothing here; otherwise the
                // chosen car becomes the career car.
                if (garageMenu[0] != 129) {
                    canvas.setCareerCar(canvas.getOwnedSlot(cursor));
                    setNextState((byte) 17);
                }
                break;
            case 2:
                setNextState((byte) 17);
                break;
            case 3:
                // With one owned car, cursor moves change nothing.
                if (canvas.getOwnedCount() != 1) {
                    selectedValue = ownedList[cursor];
                    setSelectedIndex(canvas.getOwnedSlot(cursor));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only records the target. onInput applies it on a later call, once canvas.isFadeDone() is true.
     * Use setState instead when the entry setup must run before this handler returns.
     */
    private void setNextState(byte newState) {
        this.nextState = newState;
        if (!canvas.isFadingOut()) {
            canvas.startFadeOut();
        }
    }

    private void setState(byte newState) {
        // Re-entering the current state does nothing, so its entry setup never runs twice in a
        // row.
        if (state == newState) {
            return;
        }
        // The order matters: exit work uses the old state, entry cases below compare the old
        // state, and state is assigned only at the end.
        if (state == 5) {
            canvas.setSelectedCar(cursor);
        }
        if (state == 2) {
            canvas.startScreenLeft = true;
        }
        if (containsByte(newState, careerStates)) {
            cashLabels[1] = RacingCanvas.encodeDigits(canvas.getMoney());
            System.out.println("rmsGetCareerMoney: " + canvas.getMoney());
        }
        // Slot sprites are cleared on every switch. State 6 spawns its own below.
        canvas.clearAnimSlots();
        switch (newState) {
            case 0:
                timer = 3000;
                canvas.setSoftKeys(0, 0);
                break;
            case 2:
                timer = 3000;
                canvas.setSoftKeys(0, 0);
                break;
            case 3:
                timer = 2000;
                canvas.setSoftKeys(0, 0);
                break;
            case 4:
                confirmingNewCareer = false;
                cursor = 0;
                canvas.setSoftKeys(7, 6);
                break;
            case 5:
            case 6:
                canvas.setSoftKeys(3, 6);
                if (newState == 5) {
                    cursor = (byte) canvas.getSelectedCar();
                    clearModels();
                } else {
                    cursor = 0;
                    canvas.animations.spawnSlot(14, true, true);
                    canvas.animations.spawnSlot(60, true, true);
                }
                rotation = 0x1e0000;
                break;
            case 7:
                cursor = 0;
                canvas.setSoftKeys(3, 0);
                break;
            case 8:
                cursor = canvas.languageIndex;
                canvas.setSoftKeys(3, 6);
                break;
            case 9:
                canvas.initHelpPages();
                canvas.setSoftKeys(3, 0);
                break;
            case 10:
                canvas.initAboutPages();
                canvas.setSoftKeys(3, 0);
                break;
            case 11: {
                cursor = 0;
                boolean changed = false;
                // The hub always shows the career car, so the selected car is switched first and
                // the models are cleared for the spin to reattach.
                if (canvas.getSelectedCar() != canvas.getCareerCar()) {
                    canvas.setSelectedCar(canvas.getCareerCar());
                    changed = true;
                } else if (!canvas.isLoaded() && !canvas.isLoadingNow()) {
                    changed = true;
                }
                clearModels();
                setPendingChoice(canvas.getCareerCar());
                canvas.setSoftKeys(3, 6);
                break;
            }
            case 12:
                cursor = 0;
                // Returning from the option list puts the cursor back on the tune type just used.
                // A fresh entry shows the career car.
                if (state == 13) {
                    cursor = selectedTuneType;
                } else {
                    canvas.setSelectedCar(canvas.getCareerCar());
                    setPendingChoice(canvas.getCareerCar());
                }
                clearModels();
                canvas.setSoftKeys(3, 2);
                break;
            case 13: {
                loadTuneLevels();
                // Coming from 14, the cursor is kept when it is still in range, so after a
                // purchase it stays near the bought row.
                if (state == 12) {
                    selectedTuneType = cursor;
                }
                if (state != 14 || cursor >= tuneLevelNames[selectedTuneType].length) {
                    cursor = 0;
                }
                int mode = 6;
                // An empty type uses page mode 0 and caption 154 instead of a list.
                if (tuneLevelNames[selectedTuneType].length == 0) {
                    mode = 0;
                    canvas.wrapMessage(154, canvas.getImageFont(1), canvas.getWidth());
                }
                canvas.setSoftKeys(3, mode);
                break;
            }
            case 14: {
                canvas.wrapMessage(132, canvas.getImageFont(1), 140);
                canvas.setSoftKeys(10, 9);
                break;
            }
            case 15:
                cursor = 0;
                activeEvent = 0;
                canvas.setSoftKeys(3, 6);
                break;
            case 16:
                activeEvent = cursor;
                cursor = 0;
                canvas.setSoftKeys(3, 6);
                break;
            case 17:
                canvas.setSoftKeys(3, 6);
                cursor = 0;
                setPendingChoice(canvas.getCareerCar());
                clearModels();
                break;
            case 18:
                if (garageMenu[0] == 129) {
                    canvas.setSoftKeys(3, 0);
                } else {
                    canvas.setSoftKeys(3, 6);
                }
                cursor = 0;
                // The cursor starts on the saved car's row, or on 0 if it is not owned. ownedList
                // must not be empty.
                for (byte b = 0; b < canvas.getOwnedCount(); b = (byte) (b + 1)) {
                    if (canvas.getOwnedSlot(b) == canvas.getCareerCar()) {
                        cursor = b;
                    }
                }
                selectedValue = ownedList[cursor];
                setPendingChoice(canvas.getCareerCar());
                break;
            case 19:
                // State 19 is the new-career entry. It resets the game and lists, then falls
                // through into 21's buy-list setup.
                canvas.resetGame(true);
                cashLabels[1] = RacingCanvas.encodeDigits(canvas.getMoney());
                loadGarageLists();
            case 21:
                canvas.setSoftKeys(3, 6);
                // Returning from a confirmation keeps the cursor, selection and price. A fresh
                // entry starts on the first unowned car.
                if (state != 22 && state != 20) {
                    cursor = 0;
                    setPendingChoice(canvas.getUnownedSlot(cursor));
                    selectedValue = buyList[cursor];
                    priceLabels[1] = RacingCanvas.encodeDigits(canvas.getCarPrice(selectedIndex));
                }
                break;
            case 20:
            case 22: {
                canvas.setSoftKeys(10, 9);
                canvas.wrapMessage(220, canvas.getImageFont(1), 114);
                break;
            }
            case 23:
                canvas.setSoftKeys(3, 6);
                // Returning from the sell confirmation keeps the cursor and price.
                if (state != 24) {
                    cursor = 0;
                    setPendingChoice(canvas.getOwnedSlot(cursor));
                    selectedValue = ownedList[cursor];
                    priceLabels[1] = RacingCanvas.encodeDigits(canvas.getSellValue(selectedIndex));
                }
                break;
            case 24: {
                canvas.setSoftKeys(10, 9);
                canvas.wrapMessage(221, canvas.getImageFont(1), 114);
                break;
            }
            case 25:
                if (canvas.getFinishTimes() != null) {
                    int[] slots = canvas.getFinishTimes();
                    // Digit arrays are written in place once they exist. Only the shared
                    // emptyBytes marker is replaced by a new array.
                    if (slotLabels[1] == emptyBytes) {
                        slotLabels[1] = RacingCanvas.encodeDigits(canvas.getRaceResult() + 1);
                    } else {
                        RacingCanvas.writeDigits(canvas.getRaceResult() + 1, slotLabels[1]);
                    }
                    if (slotLabels[3] == emptyBytes) {
                        slotLabels[3] = RacingCanvas.encodeDigits(slots.length);
                    } else {
                        RacingCanvas.writeDigits(slots.length, slotLabels[3]);
                    }
                    if (rowLabels == null || rowLabels.length < slots.length) {
                        rowLabels = new byte[slots.length][][];
                    }
                    if (rowValues == null || rowValues.length < slots.length) {
                        rowValues = new byte[slots.length][][];
                    }
                    for (int i = 0; i < slots.length; i++) {
                        if (rowLabels[i] == null) {
                            rowLabels[i] = new byte[2][];
                        }
                        rowLabels[i][0] = RacingCanvas.encodeText(" ");
                        if (rowLabels[i][1] == null) {
                            rowLabels[i][1] = RacingCanvas.encodeDigits(i + 1);
                        } else {
                            RacingCanvas.writeDigits(i + 1, rowLabels[i][1]);
                        }
                        if (rowValues[i] == null) {
                            rowValues[i] = new byte[3][];
                        }
                        // times are 16.16 fixed point seconds
                        int minutes = (slots[i] >> 16) / 60;
                        // 75.5 s is 4947968 raw; 75 / 60 gives minutes 1, leaving 15.5 s, which
                        // formats as "15.50".
                        int seconds = slots[i] - ((minutes * 60) << 16);
                        byte[] secBytes = RacingCanvas.encodeText(FixedMath.toString2DP(seconds));
                        if (minutes > 0) {
                            // A row still pointing at the shared emptyBytes gets its own array
                            // instead of being written into.
                            if (rowValues[i][0] == null || rowValues[i][0] == RacingCanvas.emptyBytes) {
                                rowValues[i][0] = RacingCanvas.encodeDigits(minutes);
                            } else {
                                RacingCanvas.writeDigits(minutes, rowValues[i][0]);
                            }
                            // Seconds text shorter than 5 bytes, such as "5.25", uses colon0Bytes;
                            // longer text uses colonBytes.
                            if (secBytes.length < 5) {
                                rowValues[i][1] = RacingCanvas.colon0Bytes;
                            } else {
                                rowValues[i][1] = RacingCanvas.colonBytes;
                            }
                        } else {
                            rowValues[i][0] = RacingCanvas.emptyBytes;
                            rowValues[i][1] = RacingCanvas.emptyBytes;
                        }
                        rowValues[i][2] = secBytes;
                    }
                }
                canvas.setSoftKeys(0, 2);
                break;
            case 26:
                loadStatRows();
                canvas.setSoftKeys(3, 2);
                break;
            case 27: {
                canvas.wrapMessage(114, canvas.getImageFont(1), 140);
                canvas.setSoftKeys(0, 4);
                break;
            }
            case 29: {
                boolean changed = false;
                if (canvas.getSelectedCar() != canvas.getCareerCar()) {
                    canvas.setSelectedCar(canvas.getCareerCar());
                    changed = true;
                } else if (!canvas.isLoaded() && !canvas.isLoadingNow()) {
                    changed = true;
                }
                // Models are cleared only when the selected car changed or nothing is loading.
                if (changed) {
                    clearModels();
                }
                setPendingChoice(canvas.getCareerCar());
                canvas.wrapMessage(117, canvas.getImageFont(1), 114);
                canvas.setSoftKeys(0, 4);
                break;
            }
            case 30:
                loadCareerStats();
                canvas.setSoftKeys(0, 4);
                break;
            case 31:
                cursor = 0;
                canvas.setSoftKeys(0, 6);
                break;
            case 32:
                canvas.setSoftKeys(0, 0);
                break;
            case 33:
                canvas.setSoftKeys(0, 0);
                // exitScreen -1 leaves the game. Otherwise the screen stored in exitScreen is
                // selected, and onTick sets it to 1 after state 32.
                if (exitScreen == -1) {
                    canvas.stopAll();
                    break;
                }
                canvas.setScreen(exitScreen);
                break;
            case 34: {
                // Wraps at 55706/65536 of the width; a 240-pixel screen gives 204.
                int wrapWidth = FixedMath.mul(canvas.getWidth() << 16, 55706) >> 16;
                canvas.wrapMessage(202, canvas.getImageFont(1), wrapWidth);
                timer = 5000;
                canvas.setSoftKeys(0, 0);
                break;
            }
            case 35: {
                canvas.setSoftKeys(10, 9);
                canvas.wrapMessage(206, canvas.getImageFont(1), 114);
                break;
            }
            case 36: {
                canvas.setSoftKeys(10, 9);
                canvas.wrapMessage(214, canvas.getImageFont(1), 114);
                break;
            }
            case 37:
                canvas.setSoftKeys(10, 9);
                break;
        }
        state = newState;
        canvas.clearKeyState();
        canvas.resetKeyState();
    }

    private void showNextAfterRace() {
        // Career races go to the next-event or career-complete screen when a level was unlocked,
        // back to the event's tracks after a win, and to the race-again menu otherwise. Quick
        // races always go to race-again.
        if (canvas.isRecording()) {
            if (canvas.isLevelUnlocked()) {
                if (canvas.getHighestCompleted() == canvas.getEventCount()) {
                    setNextState((byte) 29);
                } else {
                    setNextState((byte) 27);
                }
            } else if (canvas.placedFirst) {
                openEventTracks();
            } else {
                setNextState((byte) 31);
            }
        } else {
            setNextState((byte) 31);
        }
    }

    private void openEventTracks() {
        activeEvent = canvas.getRaceEvent();
        // State 16's entry setup copies cursor into activeEvent, so cursor must still hold the
        // driver index when the queued state is applied.
        cursor = activeEvent;
        setNextState((byte) 16);
    }

    /**
     * Reloads the model when nothing is loading or paused, or when the load in progress is for
     * another car. A load already running for this slot is left alone. setSelectedIndex may then
     * call previewCar again if the index changed.
     */
    private void setPendingChoice(byte slot) {
        this.selectedSlot = slot;
        // A reload starts when nothing is loading or loaded, or when the loaded or loading car
        // differs from the slot.
        if ((!canvas.isLoaded() && !canvas.isLoadingNow())
                || ((canvas.isLoaded() || canvas.isLoadingNow()) && canvas.getSelectedCar() != this.selectedSlot)) {
            previewCar(selectedSlot);
        }
        // The spin restarts from 30 degrees for the newly chosen car.
        rotation = 0x1e0000;
        setSelectedIndex(slot);
    }

    private void drawLoad(Graphics g) {
        int cx = canvas.getWidth() >> 1;
        // Layer 55 sits at the horizontal centre and 41288/65536 of the height; on a 320-pixel
        // screen that is y 201.
        int cy = FixedMath.mul(canvas.getHeight() << 16, 41288) >> 16;
        canvas.getAnimations().drawLayer(g, 55, 0, cx, cy);
    }
}
