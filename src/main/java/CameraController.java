/*
 * Drives an M3G camera in one of two modes, with 16.16 fixed-point values throughout. In the
 * default mode, setPose jumps to a pose and setPoseTimed starts a move from the current eye and
 * look-at points to end points; update interpolates these over time and writes them through
 * buildLookAt into the camera, using blendValue as the roll. In tracking mode, update hands each
 * step to trackSubject, which follows subjectNode's world origin and places the camera along the
 * line from anchorNode, easing both position and lag distance. setPose, setPoseTimed and
 * advanceBlend all leave tracking mode. The working vectors are static, so every instance shares
 * and overwrites the same scratch arrays.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Positions, angles and blend factors are 16.16 fixed-point values (65536 == 1.0).
public final class CameraController {
    private Camera camera = null;
    private World world = null;
    /**
     * Reused for each camera write by update and setPose, so those paths allocate no Transform.
     */
    private Transform offsetTransform = new Transform();
    /**
     * end* is the pose a move heads for, cur* the pose last applied, and prev* the pose a timed
     * move started from. The offset* values are added only when the camera is written and never
     * stored into cur*.
     */
    private int endX = 0;
    private int endY = 0;
    private int endZ = 0;
    private int endLookX = 0;
    private int endLookY = 0;
    private int endLookZ = 0;
    private int curX = 0;
    private int curY = 0;
    private int curZ = 0;
    private int curLookX = 0;
    private int curLookY = 0;
    private int curLookZ = 0;
    private int prevX = 0;
    private int prevY = 0;
    private int prevZ = 0;
    private int prevLookX = 0;
    private int prevLookY = 0;
    private int prevLookZ = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int offsetZ = 0;
    private int offsetLookX = 0;
    private int offsetLookY = 0;
    private int offsetLookZ = 0;
    /**
     * blendValue runs from blendStart to blendEnd over blendDuration and is passed by update as
     * the roll; update advances it only while blendDone is false.
     */
    private int blendStart = 0;
    private int blendValue = 0;
    private int blendEnd = 0;
    private long blendDuration = 0L;
    private long blendElapsed = 0L;
    private boolean blendDone = true;
    private long posDuration = 0L;
    private long lookDuration = 0L;
    private long elapsed = 0L;
    private boolean settled = true;
    private boolean trackingSubject = false;
    private boolean initialized = false;
    private Node subjectNode = null;
    private Node anchorNode = null;
    private int[] subjectOffset = new int[2];
    private int[] cameraPos = new int[3];
    private int[] smoothedPos = new int[3];
    private int lagOffset = 0;
    /**
     * 32768 is 0.5. In smoothMode 1 this gives a lag limit of half the anchor distance, so a
     * distance of 8.0 gives 4.0.
     */
    private int clampLimit = 32768;
    /**
     * Mode 0 uses clampLimit itself as the lag limit, mode 1 uses dist minus clampLimit's fraction
     * of dist, and mode 2 uses the full dist; any other value gives 0.
     */
    private byte smoothMode = 1;
    private int[] velocityPair = new int[2];
    private int snapThreshold = 0;
    /**
     * Scratch buffers whose contents matter only within a single call.
     */
    private static final float[] tmpVecF = new float[3];
    private static final int[] anchorPos = new int[3];
    private static final float[] tmpVec4F = new float[4];
    private static final int[] targetPos4 = new int[4];
    private static final int[] delta = new int[3];
    private static final Transform tmpTransform = new Transform();
    private static final int[] targetDelta = new int[3];
    private static final int[] direction = new int[3];
    private static float[] matrixBuffer = new float[16];

    public CameraController() {
        for (int idx = 0; idx < 2; idx++) {
            subjectOffset[idx] = 0;
            velocityPair[idx] = 0;
        }
        for (int idx = 0; idx < 3; idx++) {
            smoothedPos[idx] = 0;
            cameraPos[idx] = 0;
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    /**
     * Once progress reaches 65536 the value snaps to blendEnd and the blend is marked done; before
     * that it mixes linearly. With start 0, end 2.0 and progress 0.25, blendValue is 0.5.
     */
    public void advanceBlend(long dt) {
        if (trackingSubject) {
            trackingSubject = false;
        }
        blendElapsed += dt;
        // Duration and elapsed are cast to int, so longs beyond the int range wrap before progress
        // sees them.
        int blend = FixedMath.progress(0, (int) blendDuration, (int) blendElapsed);
        if (blend == 65536) {
            blendValue = blendEnd;
            blendDone = true;
        } else {
            blendValue = FixedMath.mul(blendStart, 65536 - blend) + FixedMath.mul(blendEnd, blend);
        }
    }

    /**
     * Eases smoothedPos toward the subject's world origin and lagOffset toward a limit chosen by
     * smoothMode. The camera then sits lagOffset back from smoothedPos along the unit direction
     * from the anchor to smoothedPos. world, anchorNode and subjectNode are all dereferenced here.
     */
    private void trackSubject(long step) {
        float[] tmpVecF = CameraController.tmpVecF;
        anchorNode.getTranslation(tmpVecF);
        // anchorPos holds the anchor node's translation, not the subject's.
        int[] anchorPos = CameraController.anchorPos;
        anchorPos[0] = FixedMath.toFixed(tmpVecF[0]);
        anchorPos[1] = FixedMath.toFixed(tmpVecF[1]);
        anchorPos[2] = FixedMath.toFixed(tmpVecF[2]);
        Transform tmpTransform = CameraController.tmpTransform;
        subjectNode.getTransformTo(world, tmpTransform);
        float[] tmpVec4F = CameraController.tmpVec4F;
        tmpVec4F[0] = 0.0F;
        tmpVec4F[1] = 0.0F;
        tmpVec4F[2] = 0.0F;
        tmpVec4F[3] = 1.0F;
        // Transforming the homogeneous point (0,0,0,1) gives the world position of the subject's
        // origin.
        tmpTransform.transform(tmpVec4F);
        int[] targetPos4 = CameraController.targetPos4;
        targetPos4[0] = FixedMath.toFixed(tmpVec4F[0]);
        targetPos4[1] = FixedMath.toFixed(tmpVec4F[1]);
        targetPos4[2] = FixedMath.toFixed(tmpVec4F[2]);
        targetPos4[3] = FixedMath.toFixed(tmpVec4F[3]);
        int[] delta = CameraController.delta;
        int[] smoothedPos = this.smoothedPos;
        delta[0] = smoothedPos[0] - anchorPos[0];
        delta[1] = smoothedPos[1] - anchorPos[1];
        delta[2] = smoothedPos[2] - anchorPos[2];
        int dist = FixedMath.sqrt(FixedMath.lengthSquared(delta));
        // ratio is 1/dist; it normalises delta into the unit vector direction below.
        int ratio = FixedMath.div(65536, dist);
        int limit = 0;
        if (smoothMode == 0) {
            limit = clampLimit;
        } else if (smoothMode == 1) {
            limit = dist - FixedMath.mul(dist, clampLimit);
        } else if (smoothMode == 2) {
            limit = dist;
        }
        // Capping the limit at dist keeps the aimed lag from reaching past the anchor, because a
        // lag of dist puts the camera on the anchor.
        int lagErr = (limit > dist ? dist : limit) - lagOffset;
        // Shift binds looser than +, so this is half of (|lagErr| / 32 plus the subject's screen
        // offset magnitude). A larger error, or a subject further off centre, speeds the catch-up.
        int rate = (Math.abs(lagErr) >> 5) + FixedMath.magnitude(subjectOffset) >> 1;
        int[] targetDelta = CameraController.targetDelta;
        targetDelta[0] = targetPos4[0] - smoothedPos[0];
        targetDelta[1] = targetPos4[1] - smoothedPos[1];
        targetDelta[2] = targetPos4[2] - smoothedPos[2];
        int maxRate = 328;
        // 328 is about 0.005 in 16.16, so dt 20 gives roughly 0.1 before rate scales it.
        int blend = FixedMath.mul(rate, FixedMath.mul((int) (step << 16), maxRate));
        smoothedPos[0] += FixedMath.mul(targetDelta[0], blend);
        smoothedPos[1] += FixedMath.mul(targetDelta[1], blend);
        smoothedPos[2] += FixedMath.mul(targetDelta[2], blend);
        lagOffset += FixedMath.mul(lagErr, blend);
        int[] direction = CameraController.direction;
        direction[0] = FixedMath.mul(delta[0], ratio);
        direction[1] = FixedMath.mul(delta[1], ratio);
        direction[2] = FixedMath.mul(delta[2], ratio);
        int[] cameraPos = this.cameraPos;
        cameraPos[0] = smoothedPos[0] - FixedMath.mul(direction[0], lagOffset);
        cameraPos[1] = smoothedPos[1] - FixedMath.mul(direction[1], lagOffset);
        cameraPos[2] = smoothedPos[2] - FixedMath.mul(direction[2], lagOffset);
        // Keep the camera at least snapThreshold away from the target point.
        if (FixedMath.sqrt(FixedMath.lengthSquared(new int[]{targetPos4[0] - cameraPos[0], targetPos4[1] - cameraPos[1], targetPos4[2] - cameraPos[2]})) < snapThreshold) {
            int[] offsetVec = {targetPos4[0] - anchorPos[0], targetPos4[1] - anchorPos[1], targetPos4[2] - anchorPos[2]};
            int proj = FixedMath.dot(offsetVec, direction);
            int[] projVec = {FixedMath.mul(direction[0], proj), FixedMath.mul(direction[1], proj), FixedMath.mul(direction[2], proj)};
            int resid = FixedMath.lengthSquared(new int[]{offsetVec[0] - projVec[0], offsetVec[1] - projVec[1], offsetVec[2] - projVec[2]});
            // proj is how far along the line the target's foot lies from the anchor, and resid is
            // the target's squared distance off that line. The new point on the line is proj minus
            // the square root of snapThreshold² - resid from the anchor, which is snapThreshold
            // from the target on the anchor side.
            int limitT = dist - (proj - FixedMath.sqrt(FixedMath.mul(snapThreshold, snapThreshold) - resid));
            int[] newPos = {smoothedPos[0] - FixedMath.mul(direction[0], limitT), smoothedPos[1] - FixedMath.mul(direction[1], limitT), smoothedPos[2] - FixedMath.mul(direction[2], limitT)};
            for (int idx = 0; idx < 3; idx++) {
                cameraPos[idx] = newPos[idx];
            }
            int newDist = FixedMath.sqrt(FixedMath.lengthSquared(new int[]{newPos[0] - anchorPos[0], newPos[1] - anchorPos[1], newPos[2] - anchorPos[2]}));
            // lagOffset and smoothedPos are rebuilt from the moved camera so that the next step
            // continues from it. With clampLimit 0.5 and newDist 4.0, lagOffset becomes 8.0 - 4.0
            // = 4.0.
            lagOffset = FixedMath.div(newDist, clampLimit) - newDist;
            smoothedPos[0] = cameraPos[0] + FixedMath.mul(direction[0], lagOffset);
            smoothedPos[1] = cameraPos[1] + FixedMath.mul(direction[1], lagOffset);
            smoothedPos[2] = cameraPos[2] + FixedMath.mul(direction[2], lagOffset);
        }
        if (camera != null) {
            // Eye is cameraPos, target is smoothedPos and roll is 0; this path allocates a new
            // Transform on each step.
            setCameraPose(camera, cameraPos[0], cameraPos[1], cameraPos[2], smoothedPos[0], smoothedPos[1], smoothedPos[2], 0);
        }
        // The subject's screen offset feeds the next step's rate; clamping each axis to [-1.0,
        // 1.0] bounds that contribution.
        getSubjectOffset(subjectOffset);
        if (subjectOffset[0] < -65536) {
            subjectOffset[0] = -65536;
        }
        if (subjectOffset[0] > 65536) {
            subjectOffset[0] = 65536;
        }
        if (subjectOffset[1] < -65536) {
            subjectOffset[1] = -65536;
        }
        if (subjectOffset[1] > 65536) {
            subjectOffset[1] = 65536;
        }
    }

    /**
     * Tracking mode runs only trackSubject. Otherwise the blend and the timed move advance, and
     * the camera is rebuilt only while cur differs from end.
     */
    public void update(long dt) {
        if (trackingSubject) {
            trackSubject(dt);
        } else {
            if (!blendDone) {
                advanceBlend(dt);
            }
            if (curX == endX && curY == endY && curZ == endZ && curLookX == endLookX && curLookY == endLookY && curLookZ == endLookZ) {
                settled = true;
                return;
            }
            // elapsed grows only while the pose is unsettled, and setPose and setPoseTimed reset
            // it to 0.
            elapsed += dt;
            // Position and look-at point have separate durations but share elapsed.
            int blend = FixedMath.progress(0, (int) posDuration, (int) elapsed);
            if (blend == 65536) {
                // On completion, cur takes the end pose, so the equality test above ends the move
                // on the next call.
                curX = endX;
                curY = endY;
                curZ = endZ;
            } else {
                // prev stays fixed during the move. prev 0, end 10.0 and progress 0.5 give cur
                // 5.0.
                curX = FixedMath.mul(prevX, 65536 - blend) + FixedMath.mul(endX, blend);
                curY = FixedMath.mul(prevY, 65536 - blend) + FixedMath.mul(endY, blend);
                curZ = FixedMath.mul(prevZ, 65536 - blend) + FixedMath.mul(endZ, blend);
            }
            // Look progress uses lookDuration, so with posDuration 1000 and lookDuration 500 the
            // look-at point arrives halfway through while the eye keeps moving.
            int lookBlend = FixedMath.progress(0, (int) lookDuration, (int) elapsed);
            if (lookBlend == 65536) {
                curLookX = endLookX;
                curLookY = endLookY;
                curLookZ = endLookZ;
            } else {
                curLookX = FixedMath.mul(prevLookX, 65536 - lookBlend) + FixedMath.mul(endLookX, lookBlend);
                curLookY = FixedMath.mul(prevLookY, 65536 - lookBlend) + FixedMath.mul(endLookY, lookBlend);
                curLookZ = FixedMath.mul(prevLookZ, 65536 - lookBlend) + FixedMath.mul(endLookZ, lookBlend);
            }
            if (camera != null) {
                // The look-at sums go into the target-point slots of setCameraTransform, and
                // blendValue goes into its roll.
                setCameraTransform(camera, offsetTransform, curX + offsetX, curY + offsetY, curZ + offsetZ, curLookX + offsetLookX, curLookY + offsetLookY, curLookZ + offsetLookZ, blendValue);
            }
        }
    }

    /**
     * Jumps straight to the pose. end, cur and prev all match, so update settles at once.
     */
    public void setPose(int newX, int newY, int newZ, int newLookX, int newLookY, int newLookZ) {
        if (trackingSubject) {
            trackingSubject = false;
        }
        endX = newX;
        endY = newY;
        endZ = newZ;
        endLookX = newLookX;
        endLookY = newLookY;
        endLookZ = newLookZ;
        curX = newX;
        curY = newY;
        curZ = newZ;
        curLookX = newLookX;
        curLookY = newLookY;
        curLookZ = newLookZ;
        prevX = newX;
        prevY = newY;
        prevZ = newZ;
        prevLookX = newLookX;
        prevLookY = newLookY;
        prevLookZ = newLookZ;
        // Clearing the durations is harmless, because cur equals end and update returns before it
        // reads them.
        posDuration = 0L;
        lookDuration = 0L;
        elapsed = 0L;
        settled = true;
        if (camera != null) {
            setCameraPoseWith(camera, offsetTransform, curX + offsetX, curY + offsetY, curZ + offsetZ, curLookX + offsetLookX, curLookY + offsetLookY, curLookZ + offsetLookZ);
        }
    }

    /**
     * In tracking mode out is left untouched, because trackSubject does not maintain cur*.
     */
    public void getPosition(int[] out) {
        if (!trackingSubject) {
            out[0] = curX;
            out[1] = curY;
            out[2] = curZ;
        }
    }

    public void getLookAt(int[] out) {
        if (!trackingSubject) {
            out[0] = curLookX;
            out[1] = curLookY;
            out[2] = curLookZ;
        }
    }

    /**
     * The move starts from cur, even in the middle of another move, so a retarget continues from
     * the shown pose. The camera is not written until the next update.
     */
    public void setPoseTimed(int newX, int newY, int newZ, int newLookX, int newLookY, int newLookZ, long posDur, long lookDur) {
        if (trackingSubject) {
            trackingSubject = false;
        }
        prevX = curX;
        prevY = curY;
        prevZ = curZ;
        prevLookX = curLookX;
        prevLookY = curLookY;
        prevLookZ = curLookZ;
        endX = newX;
        endY = newY;
        endZ = newZ;
        endLookX = newLookX;
        endLookY = newLookY;
        endLookZ = newLookZ;
        elapsed = 0L;
        posDuration = posDur;
        lookDuration = lookDur;
        settled = false;
    }

    /**
     * Passes subjectNode's local origin, world and camera to SceneUtil.projectPoint, which fills
     * offset.
     */
    public void getSubjectOffset(int[] offset) {
        SceneUtil.projectPoint(new int[]{0, 0, 0}, subjectNode, world, camera, offset);
    }

    /**
     * Allocates a new Transform on each call, unlike setCameraTransform, which overwrites the one
     * passed in.
     */
    public static void setCameraPose(Camera camera, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int roll) {
        Transform transform = new Transform();
        buildLookAt(transform, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, roll);
        camera.setTransform(transform);
    }

    /**
     * The zero-roll form of setCameraTransform; the given transform is overwritten.
     */
    public static void setCameraPoseWith(Camera camera, Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ) {
        setCameraTransform(camera, transform, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 0);
    }

    public static void setCameraTransform(Camera camera, Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int roll) {
        buildLookAt(transform, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, roll);
        camera.setTransform(transform);
    }

    // Builds a camera matrix at the eye point looking towards the target, then rolls it around the view axis.
    public static void buildLookAt(Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int roll) {
        if (transform == null) {
            return;
        }
        FixedMath.mul(roll, 1144);
        int dx = targetX - eyeX;
        int dy = targetY - eyeY;
        int dz = targetZ - eyeZ;
        // 2^32 divided by a 16.16 length L is 65536/L, which is 1/L in 16.16; a length of 2.0
        // gives 0.5.
        int scale = (int) (4294967296L / FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + FixedMath.mul(dz, dz)));
        int fwdX = FixedMath.mul(dx, scale);
        int fwdY = FixedMath.mul(dy, scale);
        int fwdZ = FixedMath.mul(dz, scale);
        // side = forward × (0, 1, 0), which stays horizontal; a forward along the Y axis makes it
        // zero, and then the X axis is the side.
        int sx = -fwdZ;
        int sy = 0;
        int sz = fwdX;
        int sideLength = FixedMath.sqrt(FixedMath.mul(sx, sx) + FixedMath.mul(sy, sy) + FixedMath.mul(sz, sz));
        if (sideLength == 0) {
            sx = sideLength = 65536;
        }
        int sideScale = (int) (4294967296L / sideLength);
        int rx = FixedMath.mul(sx, sideScale);
        int ry = FixedMath.mul(sy, sideScale);
        int rz = FixedMath.mul(sz, sideScale);
        // up = right × forward, a unit vector because right and forward are perpendicular unit
        // vectors.
        int upX = FixedMath.mul(ry, fwdZ) - FixedMath.mul(rz, fwdY);
        int upY = FixedMath.mul(rz, fwdX) - FixedMath.mul(rx, fwdZ);
        int upZ = FixedMath.mul(rx, fwdY) - FixedMath.mul(ry, fwdX);
        // 1/65536, which converts 16.16 values to float.
        float fixedScale = 1.5258789e-05F;
        // Transform.set reads 16 floats in row-major order. The columns are right, up, negated
        // forward (an M3G camera looks down its -Z axis) and the eye translation.
        matrixBuffer[0] = rx * fixedScale;
        matrixBuffer[1] = upX * fixedScale;
        matrixBuffer[2] = -fwdX * fixedScale;
        matrixBuffer[3] = eyeX * fixedScale;
        matrixBuffer[4] = ry * fixedScale;
        matrixBuffer[5] = upY * fixedScale;
        matrixBuffer[6] = -fwdY * fixedScale;
        matrixBuffer[7] = eyeY * fixedScale;
        matrixBuffer[8] = rz * fixedScale;
        matrixBuffer[9] = upZ * fixedScale;
        matrixBuffer[10] = -fwdZ * fixedScale;
        matrixBuffer[11] = eyeZ * fixedScale;
        matrixBuffer[12] = 0.0F;
        matrixBuffer[13] = 0.0F;
        matrixBuffer[14] = 0.0F;
        matrixBuffer[15] = 1.0F;
        transform.set(matrixBuffer);
        // postRotate takes degrees, so roll is a 16.16 angle in degrees, applied about the view
        // axis after the look-at basis.
        transform.postRotate(FixedMath.toFloat(roll), 0.0F, 0.0F, -1.0F);
    }
}
