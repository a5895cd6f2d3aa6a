/**
 * The track: per-lane run-length rows of surfaces and markers, built by TrackScene.loadLevel from
 * the stage page (15 + stage). Each run byte holds its length (units of 20) in the low bits and
 * its type in the high bits.
 */
public class Camera {
    public int laneCount;
    public int length;
    public byte[][] surfaces;
    public int[] surfaceIndex;
    public int[] surfaceStart;
    public int[] terrainEnd;
    public int surfaceLengthMask;
    public int typeMask;
    public int surfaceShift;
    public byte[][] markerSegments;
    public int[] markerFirst;
    public int[] markerOrigin;
    public int[] markerEnd;
    public int featureLengthMask;
    public int markerMask;
    public int featureShift;
    public byte[] markerData;
    public int markerCount;
    public byte[] parameters;
    public int checkpointCount;
    public int[] checkpointDistance;
    public byte[] surfaceTypes;
    public int surfaceTypeCount;
}
