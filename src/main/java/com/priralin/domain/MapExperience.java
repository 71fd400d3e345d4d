package com.priralin.domain;

/**
 * A map marker that pairs an experience id with its enabled and disabled drawables. The family is
 * derived from the type.
 */
public class MapExperience {

    /**
     * Indicate the type of marker
     */
    public enum Family {
        PRIRALIN, CCR, MOVISTAR, NINOGORDO
    }

    /**
     * CCR_1 to CCR_8 all belong to the CCR family; the other types map one to one.
     */
    public enum Type {
        PRIRALIN, CCR_1, CCR_2, CCR_3, CCR_4, CCR_5, CCR_6, CCR_7, CCR_8, MOVISTAR, NINOGORDO
    }

    /**
     * Constructor
     *
     * @param id                  experience id
     * @param drawableIdEnabled   id of the drawable set when the marker is enabled
     * @param drawableIdDisabled  id of the drawable set when the marker is disabled
     * @param type                the marker type, which determines its family
     */
    public MapExperience(String id, int drawableIdEnabled, int drawableIdDisabled, Type type) {
        this.id = id;
        this.drawableIdEnabled = drawableIdEnabled;
        this.drawableIdDisabled = drawableIdDisabled;
        this.type = type;
        // Must run after type is set because setFamily reads it. A null type throws
        // NullPointerException in the switch.
        setFamily();
    }

    public String id;
    public int drawableIdEnabled;
    public int drawableIdDisabled;
    /**
     * Public and not recomputed, so assigning type later leaves family unchanged.
     */
    public Family family;
    public Type type;

    /**
     * @param enabled whether the enabled drawable is wanted
     * @return return the proper drawable id
     */
    public int getDrawableId(boolean enabled) {
        return enabled ? drawableIdEnabled : drawableIdDisabled;
    }

    /**
     * A Type with no case here leaves family null.
     */
    private void setFamily() {
        switch (type) {
            case PRIRALIN:
                family = Family.PRIRALIN;
                break;
            case CCR_1:
            case CCR_2:
            case CCR_3:
            case CCR_4:
            case CCR_5:
            case CCR_6:
            case CCR_7:
            case CCR_8:
                family = Family.CCR;
                break;
            case MOVISTAR:
                family = Family.MOVISTAR;
                break;
            case NINOGORDO:
                family = Family.NINOGORDO;
                break;
        }
    }
}
