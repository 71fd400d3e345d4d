package com.priralin.sdk;

/**
 * What the engine tells about a started experience (filled in by MirageSimulation.experienceStarted).
 */
public class COAExperienceInfo {

    /**
     * Kind of target the experience runs on; the engine's type codes 0 to 7 in this order.
     */
    public enum ExperienceType {
        UNKNOWN, SINGLE_IMAGE, CUBOID, CYLINDER, OBJECT_3D, FACE, PRIRALIN_360, POSITIONAL
    }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String thumbnailUrl;
    public boolean designedForFrontCamera;
    public boolean draft;
    public ExperienceType type;
}
