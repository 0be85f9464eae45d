import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The race. Racer 0 is the player, the others are getOpponentCount() opponents (1 or 3, set by the menus;
 * onRaceFinished judges the place against the same count). After a countdown every racer drives
 * the track's laps; each LevelTrack is a racer's engine and gearbox and, at the line, its finish
 * time in finishTime. All values are 16.16 fixed point; times in the game loop are milliseconds.
 */
final class RaceScreen extends WorkerScreen {
    public static boolean started;

    /*
     * The track data gives only the lap count (getTrackLaps) and the track model, so the rest are
     * constants, in the units of the cars' speed values (distance per second): the lap length,
     * half the road's width (four lanes), half a car's width and length, the start grid's row
     * spacing, the sideways speed at steering and handling 1.0, how far ahead an opponent looks
     * for a slower car, how fast touching cars slide apart, the speed share lost per bump (less
     * with stability) and per second of steering (less with cornering), and the nitro charges
     * (times the nitro tune's factor).
     */
    private static final int LAP = 800 << 16;
    private static final int ROAD = 6 << 16;
    private static final int LANE = ROAD >> 1;
    private static final int CAR_W = 1 << 16;
    private static final int CAR_L = 2 << 16;
    private static final int ROW = 6 << 16;
    private static final int STEER = 10 << 16;
    private static final int LOOK_AHEAD = 40 << 16;
    private static final int PUSH = 4 << 16;
    private static final int BUMP_LOSS = 0x8000;
    private static final int CORNER_LOSS = 0x2800;
    private static final int NITROS = 3 << 16;
    private static final int COUNTDOWN = 3000;
    private static final int FINISH_WAIT = 2500;

    /** A car's footprint, counter-clockwise (x to the right, distance up) as Outline expects. */
    private static final int[][] corners = {{-CAR_W, -CAR_L}, {CAR_W, -CAR_L}, {CAR_W, CAR_L}, {-CAR_W, CAR_L}};

    /** Pause menu: resume, retry, main menu. */
    private static final short[] pauseItems = {15, 18, 119};

    private RacingCanvas canvas;
    private World world;
    private CameraController view;
    private Node track;
    private Node sky;
    private Node[] models;
    private AnimationPlayer[] anims;
    private LevelTrack[] racers;
    private MotionState[] motion;
    private Outline[] outlines;
    /** Per racer: steering, handling, stability, cornering. */
    private int[][] handling;
    private int[] nitros;
    private int[] steer;
    private boolean[] finished;
    private boolean[] touching;
    private byte[] crossedEdges = new byte[5];
    private Bounds road = new Bounds();
    private int laps;
    private int countdown;
    private int shownCount;
    private int raceTime;
    private int lapStart;
    private int bestLap;
    private int finishWait;
    private boolean throttle;
    private boolean brake;
    private boolean menuOpen;
    private byte cursor;

    public RaceScreen(RacingCanvas canvas) {
        this.canvas = canvas;
    }

    protected void runTask() {
        RacingCanvas rc = canvas;
        started = false;
        menuOpen = false;
        throttle = false;
        brake = false;
        countdown = COUNTDOWN;
        shownCount = 0;
        raceTime = 0;
        lapStart = 0;
        bestLap = 0;
        laps = rc.getTrackLaps();
        road.setBounds(-ROAD, -LAP, ROAD, Integer.MAX_VALUE - CAR_W);
        int n = 1 + rc.getOpponentCount();
        racers = new LevelTrack[n];
        motion = new MotionState[n];
        outlines = new Outline[n];
        handling = new int[n][];
        nitros = new int[n];
        steer = new int[n];
        finished = new boolean[n];
        touching = new boolean[n * n];
        models = new Node[n];
        anims = new AnimationPlayer[n];

        world = new World();
        Camera camera = new Camera();
        camera.setPerspective(60.0f, (float) rc.getWidth() / rc.getHeight(), 0.1f, 1000.0f);
        world.addChild(camera);
        world.setActiveCamera(camera);
        view = new CameraController();
        view.setCamera(camera);
        view.setWorld(world);
        track = rc.getPartNode(rc.getTrackPart());
        attach(track);
        sky = rc.getSkyDome(rc.getTrackPart() >> 8);
        attach(sky);
        progress = 30;

        // Opponents drive the player's car, the one below it and the one above it in the list (as
        // far as the list goes); the player starts at the back of a two-lane grid.
        for (int i = 0; i < n; i++) {
            int car = Math.max(0, Math.min(rc.getCarCount() - 1, rc.getSelectedCar() + (i >> 1) * ((i & 1) * 2 - 1)));
            LevelTrack e = new LevelTrack();
            if (i == 0) {
                e.setLevelCount(rc.getGearCount());
                e.setGainRates(rc.getRaceGearAccelerations());
                e.setLowerLevels(rc.getRaceDownshiftSpeeds());
                e.setThresholds(rc.getRaceGearTopSpeeds());
                e.drainRate = rc.getBraking();
                handling[i] = new int[]{rc.getRaceSteering(), rc.getRaceHandling(), rc.getRaceStability(), rc.getRaceCornering()};
                models[i] = rc.getCarModel(rc.getCarModelId(car));
                // the nitro tune's factor, as setRaceState applies it in recorded races
                nitros[i] = FixedMath.mul(NITROS, rc.isRecording() ? rc.getTuneFactor(3) : 65536) >> 16;
            } else {
                e.setLevelCount(rc.getGearCountAt(car));
                e.setGainRates(rc.copyGearAccelerationsAt(car));
                e.setLowerLevels(rc.copyGearDownshiftSpeedsAt(car));
                e.setThresholds(rc.copyGearTopSpeedsAt(car));
                handling[i] = new int[]{rc.getSteeringAt(car), rc.getHandlingAt(car), rc.getStabilityAt(car), rc.getCorneringAt(car)};
                models[i] = (Node) rc.getCarModel(rc.getCarModelId(car)).duplicate();
                nitros[i] = NITROS >> 16;
            }
            e.autoAdvance = true;
            racers[i] = e;
            attach(models[i]);
            anims[i] = rc.getModelAnims().createTrack(car, models[i]);
            anims[i].gotoSegment(0, true, true);
            int slot = i == 0 ? n - 1 : i - 1;
            MotionState m = new MotionState();
            m.position[0] = laneX(1 + (slot & 1));
            m.position[2] = -(slot / 2 + 1) * ROW;
            m.target[0] = m.position[0];
            motion[i] = m;
            outlines[i] = new Outline((byte) 4);
            progress = 30 + 70 * (i + 1) / n;
        }

        // The camera swings from beside the player's car to behind it during the countdown.
        int[] p = motion[0].position;
        view.setPose(p[0] + (8 << 16), 3 << 16, -p[2], p[0], 1 << 16, -p[2]);
        view.setPoseTimed(p[0], 5 << 16, -p[2] + (9 << 16), p[0], 1 << 16, -p[2] - (10 << 16), COUNTDOWN, COUNTDOWN);
        placeModels(0);
        rc.setSoftKeys(0, 1);
        rc.startFadeIn();
        progress = 100;
    }

    private void attach(Node node) {
        if (node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        world.addChild(node);
    }

    private static int laneX(int lane) {
        return -ROAD + (2 * lane + 1) * (LANE >> 1);
    }

    /** Pausing (hideNotify) opens the pause menu, which stops the race clock. */
    public void onPause() {
        if (isFinished() && world != null && !menuOpen) {
            openMenu();
        }
    }

    /** Closes the pause menu that onPause opened, so the race clock runs again. */
    public void onResume() {
        if (menuOpen) {
            closeMenu();
        }
    }

    public void onDispose() {
        started = false;
        menuOpen = false;
        if (world != null) {
            world.removeChild(track);
            world.removeChild(sky);
            for (int i = 0; i < models.length; i++) {
                world.removeChild(models[i]);
            }
        }
        world = null;
        track = null;
        sky = null;
        models = null;
        anims = null;
    }

    private void openMenu() {
        menuOpen = true;
        cursor = 0;
        // keys held for driving must not move the menu's cursor
        canvas.clearKeyState();
        canvas.resetKeyState();
        canvas.setSoftKeys(3, 6);
    }

    private void closeMenu() {
        menuOpen = false;
        canvas.setSoftKeys(0, 1);
    }

    /**
     * Key bits from RacingCanvas.mapKeyCode: Up, Fire, 2, 5 throttle; Down, 8 brake; Left, 4 and
     * Right, 6 steer; 0 fires a nitro charge. The left soft key (action 1) and the clear key
     * (action 3) pause.
     */
    public void onInput(int keys, int action) {
        if (menuOpen) {
            handleMenu(keys, action);
            return;
        }
        if (action == 1 || action == 3) {
            openMenu();
            return;
        }
        throttle = (keys & 0x3024) != 0;
        brake = (keys & 0x4100) != 0;
        steer[0] = ((keys & 0x10040) != 0 ? 1 : 0) - ((keys & 0x8010) != 0 ? 1 : 0);
        if ((keys & 1) != 0) {
            canvas.clearKeyBits(1);
            if (started && !finished[0]) {
                useNitro(0);
            }
        }
    }

    private void handleMenu(int keys, int action) {
        if ((keys & 0x2004) != 0) {
            canvas.clearKeyBits(0x2004);
            cursor = (byte) ((cursor + 2) % 3);
            canvas.getSound().play(10);
        } else if ((keys & 0x4100) != 0) {
            canvas.clearKeyBits(0x4100);
            cursor = (byte) ((cursor + 1) % 3);
            canvas.getSound().play(10);
        } else if (action == 3) {
            canvas.resetKeyState();
            canvas.getSound().play(7);
            closeMenu();
        } else if ((keys & 0x1020) != 0 || action == 6) {
            canvas.resetKeyState();
            canvas.clearKeyBits(0x1020);
            canvas.getSound().play(8);
            if (cursor == 0) {
                closeMenu();
            } else if (cursor == 1) {
                canvas.restartRace();
            } else {
                canvas.switchScreen(0, canvas.isRecording() ? (byte) 11 : (byte) 4);
            }
        }
    }

    private void useNitro(int i) {
        if (nitros[i] > 0 && !racers[i].isActive()) {
            racers[i].setActive(true);
            nitros[i]--;
        }
    }

    public void onTick(int delta) {
        // A restart from the pause menu reloads this screen while the canvas is still in its tick.
        if (!isFinished() || menuOpen) {
            return;
        }
        if (!started) {
            countdown -= delta;
            view.update(delta);
            if (countdown <= 0) {
                started = true;
                canvas.setSoftKeys(0, 1);
                canvas.getSound().play(1);
            } else if ((countdown - 1) / 1000 + 1 != shownCount) {
                shownCount = (countdown - 1) / 1000 + 1;
                canvas.getSound().play(0);
            }
        } else {
            advance(delta);
            if (finished[0]) {
                finishWait -= delta;
                if (finishWait <= 0) {
                    finishRace();
                    return;
                }
            }
            int[] p = motion[0].position;
            int z = p[2] - lapBase();
            view.setPose(p[0], 5 << 16, -z + (9 << 16), p[0], 1 << 16, -z - (10 << 16));
        }
        placeModels(delta);
    }

    /** Distance at the start of the player's lap; the world shows every car relative to it. */
    private int lapBase() {
        int d = motion[0].position[2];
        return d > 0 ? d - d % LAP : 0;
    }

    private void placeModels(int delta) {
        int base = lapBase();
        for (int i = 0; i < models.length; i++) {
            int[] p = motion[i].position;
            models[i].setTranslation(FixedMath.toFloat(p[0]), 0.0f, -FixedMath.toFloat(p[2] - base));
            anims[i].setRate(racers[i].getScaledLevel() >> 9);
            anims[i].advance(delta);
        }
        int[] p = motion[0].position;
        sky.setTranslation(FixedMath.toFloat(p[0]), 0.0f, -FixedMath.toFloat(p[2] - base));
    }

    /** One step of the race clock for every racer: engine, motion, laps, finish, collisions. */
    private void advance(int ms) {
        raceTime += ms;
        int dt = FixedMath.div(ms, 1000);
        int n = racers.length;
        for (int i = 0; i < n; i++) {
            LevelTrack e = racers[i];
            MotionState m = motion[i];
            int[] h = handling[i];
            int lateral = FixedMath.mul(FixedMath.mul(h[0], h[1]), STEER);
            if (i == 0 && !finished[0]) {
                e.holding = throttle;
                e.draining = brake;
            } else {
                drive(i, FixedMath.mul(lateral, dt));
            }
            e.decaying = !e.holding && !e.draining;
            int gear = e.getCurrentIndex();
            if (e.update(dt) && i == 0 && !finished[0]) {
                canvas.getSound().play(e.getCurrentIndex() > gear ? 2 : 3);
            }
            if (steer[i] != 0) {
                e.level -= FixedMath.mul(FixedMath.mul(e.level, dt), FixedMath.div(CORNER_LOSS, 65536 + h[3]));
            }
            m.velocity[0] = steer[i] * lateral;
            m.velocity[2] = e.level;
            m.position[0] += FixedMath.mul(m.velocity[0], dt);
            m.position[2] += FixedMath.mul(m.velocity[2], dt);
            if (!road.containsPointWithMargin(m.position[0], m.position[2], CAR_W)) {
                m.position[0] = m.position[0] < 0 ? road.left + CAR_W : road.right - CAR_W;
            }
            while (m.lapsDone < laps && m.position[2] >= (m.lapsDone + 1) * LAP) {
                m.lapsDone++;
                if (i == 0 && !finished[0]) {
                    int lap = raceTime - lapStart;
                    if (bestLap == 0 || lap < bestLap) {
                        bestLap = lap;
                    }
                    lapStart = raceTime;
                }
            }
            if (m.lapsDone == laps && !finished[i]) {
                finished[i] = true;
                e.finishTime = FixedMath.div(raceTime, 1000);
                if (i == 0) {
                    finishWait = FINISH_WAIT;
                }
            }
            for (byte c = 0; c < 4; c++) {
                outlines[i].setPoint(c, m.position[0] + corners[c][0], 0, m.position[2] + corners[c][1]);
            }
        }
        // isTouching is true when no edge of either footprint parts them, that is when they touch.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!Outline.isTouching(outlines[i], outlines[j], crossedEdges)) {
                    touching[i * n + j] = false;
                    continue;
                }
                if (!touching[i * n + j]) {
                    bump(i, j);
                }
                touching[i * n + j] = true;
                int push = FixedMath.mul(PUSH, dt);
                int side = motion[i].position[0] < motion[j].position[0] ? push : -push;
                motion[i].position[0] -= side;
                motion[j].position[0] += side;
                // The car behind cannot drive through the one in front.
                int back = motion[i].position[2] < motion[j].position[2] ? i : j;
                int front = back == i ? j : i;
                if (racers[back].level > racers[front].level) {
                    racers[back].level = racers[front].level;
                }
            }
        }
    }

    private void bump(int i, int j) {
        racers[i].level -= FixedMath.mul(racers[i].level, FixedMath.div(BUMP_LOSS, 65536 + handling[i][2]));
        racers[j].level -= FixedMath.mul(racers[j].level, FixedMath.div(BUMP_LOSS, 65536 + handling[j][2]));
        if (i == 0 && !finished[0]) {
            canvas.vibrate(200);
            canvas.getSound().play(5);
        }
    }

    /**
     * An opponent (and the player's car after the line) keeps the throttle down, fires a nitro
     * charge now and then in top gear, and changes lanes when its lane holds a car alongside or a
     * slower car ahead, or now and then without one. step is its sideways move in this tick.
     */
    private void drive(int i, int step) {
        LevelTrack e = racers[i];
        MotionState m = motion[i];
        e.holding = true;
        e.draining = false;
        if (e.getCurrentIndex() == e.getLevelCount() - 1 && canvas.randomRange(0, 99) == 0) {
            useNitro(i);
        }
        boolean blocked = false;
        for (int j = 0; j < racers.length; j++) {
            int dz = motion[j].position[2] - m.position[2];
            int dx = motion[j].position[0] - m.target[0];
            if (j != i && dx < LANE && dx > -LANE && (dz > -2 * CAR_L && dz < 2 * CAR_L
                    || dz > 0 && dz < LOOK_AHEAD && racers[j].level < e.level)) {
                blocked = true;
            }
        }
        if (blocked || canvas.randomRange(0, 299) == 0) {
            int lane = (m.target[0] + ROAD) / LANE + (canvas.randomRange(0, 1) == 0 ? -1 : 1);
            if (lane < 0 || lane > 3) {
                lane = 2 * ((m.target[0] + ROAD) / LANE) - lane;
            }
            m.target[0] = laneX(lane);
        }
        int dx = m.target[0] - m.position[0];
        if (dx > step || -dx > step) {
            steer[i] = dx > 0 ? 1 : -1;
        } else {
            steer[i] = 0;
            m.position[0] = m.target[0];
        }
    }

    /** 1 + the racers ahead of the player: finished earlier, or further along while both race. */
    private int position() {
        int place = 1;
        for (int j = 1; j < racers.length; j++) {
            if (finished[j] ? !finished[0] || racers[j].finishTime < racers[0].finishTime
                    : !finished[0] && motion[j].position[2] > motion[0].position[2]) {
                place++;
            }
        }
        return place;
    }

    /**
     * Runs those still racing to the line, orders all by finish time and hands the result, the
     * times and the prize to the canvas, then opens the results screen.
     */
    private void finishRace() {
        int n = racers.length;
        boolean all = false;
        for (int guard = 0; guard < 20000 && !all; guard++) {
            advance(50);
            all = true;
            for (int i = 0; i < n; i++) {
                all = all && finished[i];
            }
        }
        LevelTrack[] order = new LevelTrack[n];
        int result = 0;
        for (int i = 0; i < n; i++) {
            int k = i;
            while (k > 0 && order[k - 1].finishTime > racers[i].finishTime) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = racers[i];
        }
        for (int i = 0; i < n; i++) {
            if (order[i] == racers[0]) {
                result = i;
            }
        }
        int time = racers[0].finishTime;
        canvas.onRaceFinished(result);
        canvas.setFinishTimes(order);
        canvas.setBestTime(time);
        canvas.setBestLap(FixedMath.div(bestLap, 1000));
        // a career race that places pays the track's prize beside setFinishTimes' bonus; only a prize is a record
        int prize = canvas.isRecording() && result < 3 ? canvas.getTrackPrice() : 0;
        canvas.setLastPrize(prize);
        canvas.topPrizeChanged = false;
        if (prize > 0) {
            canvas.addEarnings(prize);
            canvas.setTopPrize(prize);
        }
        canvas.switchScreen(0, (byte) 25);
    }

    public void paintScreen(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (!isFinished()) {
            canvas.drawLoadingBar(g, progress);
            return;
        }
        Graphics3D g3d = canvas.getGraphics3D();
        try {
            g3d.bindTarget(g, true, 0);
            g3d.setViewport(0, 0, w, h);
            g3d.render(world);
        } finally {
            g3d.releaseTarget();
        }
        drawHud(g, w, h);
        if (menuOpen) {
            canvas.drawListBox(g, 0, (h >> 1) - 40, pauseItems, cursor);
        }
        canvas.drawTopBar(g);
    }

    private void drawHud(Graphics g, int w, int h) {
        LevelTrack e = racers[0];
        int top = Graphics.TOP;
        canvas.drawString(g, canvas.getString(249) + " " + Math.min(motion[0].lapsDone + 1, laps) + "/" + laps, 4, 4, top | Graphics.LEFT);
        canvas.drawString(g, timeText(raceTime), w >> 1, 4, top | Graphics.HCENTER);
        canvas.drawString(g, canvas.getString(250) + " " + position() + "/" + racers.length, w - 4, 4, top | Graphics.RIGHT);
        // speed bar: 100 pixels is the top gear's limit, nitro goes past it
        int y = h - 60;
        g.setColor(0x404040);
        g.fillRect(4, y, 140, 8);
        g.setColor(e.isActive() ? 0x00c0ff : 0xffc000);
        g.fillRect(4, y, (e.getScaledLevel() * 100) >> 16, 8);
        g.setColor(0xffffff);
        g.drawLine(104, y - 2, 104, y + 9);
        canvas.drawString(g, canvas.getString(251) + " " + (e.getCurrentIndex() + 1) + "  " + (e.level >> 16), 4, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawString(g, canvas.getString(252) + " " + nitros[0], w - 4, y - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (e.isActive()) {
            g.setColor(0x00c0ff);
            g.fillRect(w - 54, y, (e.getTimeLeft() * 50) / 196608, 8);
        }
        String banner = null;
        if (!started) {
            banner = String.valueOf((countdown - 1) / 1000 + 1);
        } else if (finished[0]) {
            banner = canvas.getString(253) + " " + position() + "/" + racers.length;
        } else if (raceTime < 1000) {
            banner = canvas.getString(254);
        }
        if (banner != null && !menuOpen) {
            canvas.drawString(g, banner, w >> 1, h >> 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /** m:ss.hh, from milliseconds. */
    private static String timeText(int ms) {
        // in whole hundredths: 1.10 s has no exact 16.16 value, and toString2DP cuts it to 1.09
        int cs = ms % 60000 / 10;
        return ms / 60000 + (cs < 1000 ? ":0" : ":") + cs / 100 + (cs % 100 < 10 ? ".0" : ".") + cs % 100;
    }
}
