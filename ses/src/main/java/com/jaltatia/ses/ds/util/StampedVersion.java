package com.jaltatia.ses.ds.util;

import java.sql.Timestamp;
import java.util.StringTokenizer;

/**
 * Entities in the DataService module are versioned using a combination of a
 * numeric version index and a timestamp. This class represents that
 * combination.
 */
public class StampedVersion
{
    /**
     * Ordering is by _version first and by _stamp only when versions are equal.
     */
    protected int _version;
    protected Timestamp _stamp;
    /**
     * Stands in for a null stamp, so getStamp() never returns null.
     */
    public static final Timestamp NON_STAMP = Timestamp.valueOf("2000-01-01 00:00:00.0");
    protected static final String TOKEN_SEPARATOR = "@";

    /**
     * Construct a StampedVersion representing a previously stored object at the
     * given version and timestamp.
     * 
     * @param version_ A valid application-given identifier.
     * @param stamp_ An application-given identifier. May be null.
     */
    public StampedVersion(int version_, Timestamp stamp_)
    {
        // Negative versions -1 and -2 are allowed; both count as non-versioned in isNonVersion().
        if (!(version_ >= -2))
        {
            throw new IllegalArgumentException("assert(version_ >= -2)");
        }
        _version = version_;
        _stamp = stamp_;
        if (_stamp == null)
        {
            _stamp = NON_STAMP;
        }
        assert (this.getVersion() == version_);
        assert (stamp_ == null || this.getStamp() == stamp_);
    }

    /**
     * Alternate Integer-friendly constructor.
     */
    public StampedVersion(Integer version_, Timestamp stamp_)
    {
        if (version_ == null)
        {
            throw new NullPointerException("assert(version_ != null)");
        }
        if (!(version_.intValue() >= -2))
        {
            throw new IllegalArgumentException("assert(version_ >= -2)");
        }
        _version = version_.intValue();
        _stamp = stamp_;
        if (_stamp == null)
        {
            _stamp = NON_STAMP;
        }
        assert (this.getVersion() == version_.intValue());
        assert (stamp_ == null || this.getStamp() == stamp_);
    }

    /** Copy constructor */
    public StampedVersion(StampedVersion other_)
    {
        // The stamp is cloned because Timestamp is mutable, so the copy and the original do not
        // share one.
        this(other_.getVersion(), (Timestamp)other_.getStamp().clone());
        assert (this != other_);
        assert (this.equals(other_));
    }

    /**
     * Construct a new StampedVersion with a stamp representing the current
     * time.
     */
    public StampedVersion(int version_)
    {
        // The stamp records the moment of construction, in milliseconds.
        this(version_, new Timestamp(System.currentTimeMillis()));
    }

    /** Construct a StampedVersion valid for un-versioned objects. */
    public StampedVersion()
    {
        this(-1, NON_STAMP);
    }

    /**
     * Use a String as built by toString to build a StampedVersion.
     * 
     * @param sv_ String to parse to build the new StampedVersion object.
     * @return Initialized StampedVersion object.
     * @exception IllegalArgumentException if the <var>sv_</var> argument is
     * invalid.
     */
    public static StampedVersion valueOf(String sv_)
    {
        // A null or empty string yields the default -1 with NON_STAMP.
        StampedVersion result = new StampedVersion();
        int version = -1;
        Timestamp stamp = NON_STAMP;
        if (sv_ != null)
        {
            if (sv_.length() > 0)
            {
                StringTokenizer tokens = new StringTokenizer(sv_, TOKEN_SEPARATOR);
                // Text from toString has the form version@stamp and gives exactly two tokens.
                // StringTokenizer merges adjacent separators, so "3@@x" also gives two. A
                // non-numeric version throws NumberFormatException, and a badly formed stamp
                // throws IllegalArgumentException.
                if (tokens.countTokens() != 2)
                {
                    throw new IllegalArgumentException(TOKEN_SEPARATOR + " not found, while parsing " + sv_ + " as a "
                        + result.getClass().getName());
                }
                version = Integer.parseInt(tokens.nextToken());
                stamp = Timestamp.valueOf(tokens.nextToken());
                result = new StampedVersion(version, stamp);
            }
        }
        return result;
    }

    /**
     * 'is after' relation for versions. xyz.after(xyz)==false; the larger
     * version is after the other. When versions are equal, the later timestamp
     * is after.
     * 
     * @param other_ StampedVersion that is being compared.
     * @return boolean true if this version is after that version.
     */
    public boolean after(StampedVersion other_)
    {
        // Version 2 is after version 1 whatever the stamps are. With equal versions the later
        // stamp wins, and with equal version and stamp neither after nor before holds.
        boolean result =
            ((this.getVersion() > other_.getVersion()) || ((this.getVersion() == other_.getVersion()) && this.getStamp().after(
                other_.getStamp())));
        return (result);
    }

    /** 'is before' relation. Defined symmetrically to .after(). */
    public boolean before(StampedVersion other_)
    {
        boolean result =
            ((this.getVersion() < other_.getVersion()) || ((this.getVersion() == other_.getVersion()) && this.getStamp().before(
                other_.getStamp())));
        return (result);
    }

    /** number that identifies a version. */
    public int getVersion()
    {
        int result;
        result = _version;
        assert (result >= -2);
        return (result);
    }

    /** timestamp, NON_STAMP if we have none. */
    public Timestamp getStamp()
    {
        Timestamp result;
        result = _stamp;
        assert result != null;
        return (result);
    }

    public boolean equals(Object other_)
    {
        boolean result;
        // instanceof is already false for null, so the null test adds nothing to the result.
        result = (other_ != null) && (other_ instanceof StampedVersion) ? equals((StampedVersion)other_) : false;
        return (result);
    }

    /**
     * Called directly, this overload needs a non-null argument.
     */
    public boolean equals(StampedVersion other_)
    {
        boolean result =
            (this.getVersion() == other_.getVersion()) && this.getStamp().equals(other_.getStamp());
        return (result);
    }

    /** Agrees with equals: equal version and stamp give equal hash codes. */
    public int hashCode()
    {
        return 31 * this.getVersion() + this.getStamp().hashCode();
    }

    public Object clone()
    {
        StampedVersion result =
            new StampedVersion(this.getVersion(), (Timestamp)this.getStamp().clone());
        assert result != null;
        assert (result.equals(this));
        return (result);
    }

    /** True for non-versioned objects. */
    public boolean isNonVersion()
    {
        // Both -1 and -2 count as non-versioned.
        boolean result = this.getVersion() < 0;
        return (result);
    }

    /** Format as a human-readable string. */
    public String toString()
    {
        // Produces version@stamp, the form valueOf parses back.
        StringBuffer result = new StringBuffer();
        result.append(this.getVersion());
        result.append(TOKEN_SEPARATOR);
        result.append(this.getStamp().toString());
        assert result != null;
        assert result.length() > 0;
        return (result.toString());
    }
}
