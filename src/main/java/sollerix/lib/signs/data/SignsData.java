/*
 * Builds one flat list of a project's signs and work items. All signs from Signs.getSigns come
 * first, then the work items from WorkItems.fromProject, each wrapped in an Item tagged with its
 * SignType. Sign items have an empty image path and subtype 0; work items have an empty comment.
 */
package sollerix.lib.signs.data;

import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Signs;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItems;

import java.util.ArrayList;

public class SignsData extends ArrayList<SignsData.Item> {

    public enum SignType {

        Sign,
        Work
    }

    /**
     * A non-static inner class, so each Item holds a reference to the SignsData that created it.
     * Its package-private constructor means only this package can create items.
     */
    public class Item {

        private long id;
        private SignType type;
        private String name;
        private String imagePath;
        private String comment;
        private int subType;

        Item(SignType type, long id, String name, String imagePath, String comment, int subType) {

            this.id = id;
            this.type = type;
            this.name = name;
            this.imagePath = imagePath;
            this.comment = comment;
            this.subType = subType;
        }

        public long getId() {

            return id;
        }

        public SignType getType() {

            return type;
        }

        public String getName() {

            return name;
        }

        public String getImagePath() {

            return imagePath;
        }

        public String getComment() {

            return comment;
        }

        public int getSubType() {

            return subType;
        }
    }

    public SignsData(long projectId) {

        Signs signs = Signs.getSigns(projectId);

        for(Sign sign : signs) {
            super.add(new Item(SignType.Sign, sign.getId(), sign.getName(), "", sign.getComment(), 0));
        }

        // The second argument is true here and the repair flag is false, whereas FragmentWorks
        // passes false and its own flag.
        WorkItems works = WorkItems.fromProject(projectId, true, false);

        // work items get negated ids to keep them apart from sign ids
        for(WorkItem work : works) {
            // For example, a work item with id 7 is stored as -7, which is what getId then
            // returns; negating it again recovers the work id.
            super.add(new Item(SignType.Work, -work.getId(), work.getName(), work.getImagePath(), "", work.getSubType()));
        }
    }
}
