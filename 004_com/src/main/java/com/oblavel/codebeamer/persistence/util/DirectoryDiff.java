/*
 * Holds the result of comparing two artifact revisions: the two sides plus a list of per-artifact
 * differences. Each ArtifactDiff is itself an ArtifactRevision tagged with a change Type and a
 * path. For Modified and Moved entries it also links to the ArtifactDiff passed as the last
 * constructor argument. toString prints both sides' short descriptions, then one line per diff,
 * each built by ArtifactDiff.toString.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.List;

public class DirectoryDiff {
    private ArtifactRevision<? extends ArtifactDto>                 first;
    private ArtifactRevision<? extends ArtifactDto>                 second;
    private List<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> diffs;

    public static class ArtifactDiff<T extends ArtifactDto> extends ArtifactRevision<T> {
        public static enum Type {
            /**
             * Modified and Moved share blue, so only the label text tells them apart in toHTML
             * output.
             */
            Added("green"), Removed("red"), Modified("blue"), Moved("blue");

            private String color;
            private String html;

            private Type(String color) {
                this.color = color;
                // Built once per constant when the enum is initialised; for example, Added yields
                // <font color="green">Added</font>.
                this.html =
                    new StringBuilder(64).append("<font color=\"").append(color).append("\">").append(name()).append("</font>")
                                         .toString();
            }

            public String getColor() {
                return color;
            }

            public String toHTML() {
                return html;
            }

            public String toHTMLWithBG() {
                // Unlike toHTML this is built on every call, and the styling comes from the CSS
                // class formed from the name, for example baselineStatusRemoved.
                return new StringBuilder(64).append(
                    "<span class=\"baselineStatus baselineStatus" + name() + "\">" + name() + "</span>").toString();
            }
        }

        private Type           type;
        private String         path;
        private ArtifactDiff<T> oldRevision;

        public ArtifactDiff(Type type, String path, Integer id, Integer revision, Baseline baseline, ArtifactDiff<T> newRevision) {
            super(id, revision, baseline);
            this.type = type;
            this.path = path;
            // For Added and Removed the last argument is discarded, so getOldRevision returns null
            // and toString falls back to the single-path form.
            if (type == Type.Modified || type == Type.Moved) {
                this.oldRevision = newRevision;
            }
        }

        public Type getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public ArtifactDiff<T> getOldRevision() {
            return oldRevision;
        }

        @Override
        public String getInterwikiLink() {
            StringBuilder buf = new StringBuilder(24);
            // Dereferences the baseline and its root, so both must be set; for example, id 42 in a
            // baseline whose root id is 7 gives [DOC:42/7].
            buf.append("[DOC:").append(getId()).append("/").append(getBaseline().getRoot().getId()).append("]");
            return buf.toString();
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(64);
            buf.append(type.name()).append(" ");
            // With an old revision, a Modified entry prints as "Modified a#3 to #4" and a Moved
            // one adds the new path, as in "Moved a#3 to b#4"; without one it prints "Added b#4".
            if (oldRevision != null) {
                buf.append(oldRevision.getPath()).append("#").append(oldRevision.getVersion()).append(" to ");
                if (type == Type.Moved) {
                    buf.append(path);
                }
            } else {
                buf.append(path);
            }
            buf.append("#").append(getVersion());
            return buf.toString();
        }
    }

    public DirectoryDiff(ArtifactRevision<? extends ArtifactDto> first, ArtifactRevision<? extends ArtifactDto> second,
                         List<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> diffs) {
        this.first  = first;
        this.second = second;
        this.diffs  = diffs;
    }

    public ArtifactRevision<? extends ArtifactDto> getFirst() {
        return first;
    }

    public ArtifactRevision<? extends ArtifactDto> getSecond() {
        return second;
    }

    public List<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> getDiffs() {
        return diffs;
    }

    @Override
    public String toString() {
        // Capacity is only a sizing guess of 160 characters plus 96 per diff; longer output still
        // works.
        StringBuilder buf = new StringBuilder(160 + (diffs != null ? diffs.size() * 96 : 0));
        // A missing side is appended as the text "null" rather than failing.
        buf.append(first != null ? first.getShortDescription() : null);
        buf.append(" <-> ");
        buf.append(second != null ? second.getShortDescription() : null);
        if (diffs != null && diffs.size() > 0) {
            buf.append(":\n");
            for (ArtifactDiff<? extends ArtifactDto> diff : diffs) {
                buf.append(diff.toString()).append("\n");
            }
        }
        return buf.toString();
    }
}
