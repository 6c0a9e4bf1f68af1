/*
 * Holds the asset metadata of a COLLADA document: version, contributors, geographic location,
 * keywords, dates, unit and up axis. Its fields are package-private, so parsing code in this
 * package fills them while outside callers only reach the public getters. The nested
 * GeographicLocation and Contributor types follow the same pattern. A fresh instance starts with a
 * Y-up axis and a unit named meter with scale 1, so a file without unit or axis data still yields
 * usable values.
 */
package com.interactivemesh.jfx.importer.col;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public final class ColAsset {

    String version;
    ArrayList<ColAsset.Contributor> contributorList;
    ColAsset.GeographicLocation geoLocation;
    String keywords;
    String revision;
    String subject;
    String title;
    UpAxis upAxis;
    String unitName;
    /**
     * Paired with unitName; both keep the constructor defaults unless code in this package sets
     * them.
     */
    float unitMeter;

    /** GregorianCalendar derived */
    GregorianCalendar modCal;
    /**
     * Text form of the modified date, which getModifiedDate returns; creString plays the same role
     * for getCreatedDate.
     */
    String modString;
    GregorianCalendar creCal;
    String creString;

    ColAsset() {
        version = null;
        contributorList = null;
        geoLocation = null;
        keywords = null;
        revision = null;
        subject = null;
        title = null;
        upAxis = ColAsset.UpAxis.Y_UP;
        unitName = "meter";
        unitMeter = 1f;
        modCal = null;
        modString = null;
        creCal = null;
        creString = null;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Copies the list into a new array in list order and returns null, not an empty array, when no
     * contributor was added, so callers must check for null. The Contributor objects themselves
     * are shared, not copied.
     */
    public Contributor[] getContributors() {
        Contributor[] contributors = null;
        int i = 0;
        if (contributorList != null && contributorList.size() > 0) {
            contributors = new Contributor[contributorList.size()];
            for (Contributor contributor : contributorList) {
                contributors[i++] = contributor;
            }
        }
        return contributors;
    }

    public String getCreatedDate() {
        return this.creString;
    }

    public ColAsset.GeographicLocation getGeographicLocation() {
        return geoLocation;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public String getModifiedDate() {
        return this.modString;
    }

    public String getRevision() {
        return this.revision;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUnitName() {
        return this.unitName;
    }

    public float getUnitMeter() {
        return this.unitMeter;
    }

    public UpAxis getUpAxis() {
        return upAxis;
    }

    public final static class GeographicLocation {

        float longitude;
        float latitude;
        String altitudeMode;
        float altitudeValue;

        /**
         * Each number starts at NEGATIVE_INFINITY, so a getter returning that value means the
         * field was never assigned; the altitude mode defaults to relativeToGround.
         */
        GeographicLocation() {
            longitude = Float.NEGATIVE_INFINITY;
            latitude = Float.NEGATIVE_INFINITY;
            altitudeMode = "relativeToGround";
            altitudeValue = Float.NEGATIVE_INFINITY;
        }

        public float getLongitude() {
            return longitude;
        }

        public float getLatitude() {
            return latitude;
        }

        public float getAltitude() {
            return altitudeValue;
        }

        public String getAltitudeMode() {
            return altitudeMode;
        }
    }

    public static enum UpAxis {

        X_UP,
        Y_UP,
        Z_UP;
    }

    /**
     * Its package-private constructor and fields mean only this package creates and fills
     * contributors.
     */
    public final static class Contributor {

        String author;
        String atool;
        String comments;
        String copyright;
        String source;
        String authorMail;
        String authorWeb;

        Contributor() {
            author = null;
            atool = null;
            comments = null;
            copyright = null;
            source = null;
            authorMail = null;
            authorWeb = null;
        }

        public String getAuthor() {
            return author;
        }

        public String getAuthorEmail() {
            return authorMail;
        }

        public String getAuthorWebsite() {
            return authorWeb;
        }

        public String getAuthoringTool() {
            return atool;
        }

        public String getComments() {
            return comments;
        }

        public String getCopyright() {
            return copyright;
        }

        public String getSourceData() {
            return source;
        }
    }

}
