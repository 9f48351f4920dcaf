package com.oblavel.codebeamer.scm;

/**
 * This class represent a label or branch in a repository.
 */
public class ScmSymbol extends ScmChangeSet implements Comparable<ScmSymbol> {

    /**
     * True if this is a tag, false if it is a branch
     */
    private boolean tag;

    /**
     * The tag flag is set before the name, because setName uses it to decide whether the name goes
     * into the tag or the branch field.
     */
    public ScmSymbol(String name, boolean isTag) {
        this.tag = isTag;
        setName(name);
    }

    /**
     * return true if this entity is tag. False otherwise
     */
    public boolean isTag() {
        return tag;
    }

    /**
     * Same as isTag()
     */
    public boolean getIsTag() {
        return isTag();
    }

    /**
     * Change the tag attribute
     */
    public void setTag(boolean tag) {
        this.tag = tag;
    }

    /**
     * Default constructor
     */
    public ScmSymbol() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String)
        {
            // A symbol equals a plain String holding its name, but the String does not equal the
            // symbol, so equals is not symmetric.
            return obj.equals(this.getName());
        }
        else if (obj instanceof ScmSymbol)
        {
            ScmSymbol sym = (ScmSymbol) obj;
            // Two symbols are equal only when both their names and their tag flags match; a null
            // name here throws.
            return sym.getName().equals(this.getName())
                    && sym.isTag() == this.isTag();
        }
        else
        {
            return this.getName()==obj;
        }
    }

    @Override
    public String toString() {
        return getName() + ';' + (getRevision()==null ? this.getShortRevision(): this.getRevision());
    }

    public void setName(String name) {
        if (this.tag) {
            this.setTag(name);
        }
        else {
            super.setBranch(name);
        }
    }

    public String getName() {
        // A tag without a tag value falls back to the branch name.
        if (this.tag && this.getTag()!=null) {
            return this.getTag();
        }
        else {
            return this.getBranch();
        }
    }

    public int compareTo(ScmSymbol o) {        
        if (o == this) {
            return 0;
        }
        if (o==null) {
            return 1;
        }

        String nm = getName();

        // Reference comparison; it mainly catches both names being null, and then nulls sort
        // first.
        if (o.getName()==nm) {
            return 0;
        }
        if (nm==null) {
            return -1;
        }

        return nm.compareTo(o.getName());
    }
}
