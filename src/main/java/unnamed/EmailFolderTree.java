/*
 * Builds a folder hierarchy from a flat list of mail folders by splitting each full path on "/"
 * after removing a leading Gmail prefix. Missing intermediate levels are created as synthetic
 * folders. One path-to-node map is shared by every node in a tree, so any node can look up any
 * folder and repeated paths reuse the same node. Each new node raises the descendant count of all
 * its ancestors.
 */
package unnamed;

import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailFolderTree {
  /**
   * New nodes are appended in the order they are first met, so child order follows the input list.
   */
  private List<EmailFolderTree> children = new ArrayList<>();
  private int depth;
  private boolean updated;
  private boolean virtual;
  private EmailFolderTree parent;
  private int descendantCount;
  /**
   * The same map instance is given to every child, so it indexes the whole tree by full path name.
   */
  private Map<String, EmailFolderTree> foldersByPath = new HashMap<>();
  private EmailFolder folder;

  /**
   * Leading "[Gmail]/" or "[Google Mail]/" prefix, stripped from folder paths before they are
   * split into a hierarchy.
   */
  private static final Pattern GMAIL_PREFIX_PATTERN = Pattern.compile("^\\[(Gmail|Google Mail)\\]/");

  private EmailFolderTree(EmailFolder folder) {
    this.folder = folder;
    foldersByPath.put(folder.getFullPathName(), this);
  }

  /**
   * A known path returns the existing node, and its folder is replaced only by one whose type is
   * non-zero. This lets a real folder listed after its synthetic placeholder take the
   * placeholder's place.
   */
  private EmailFolderTree addChild(EmailFolder folder, boolean updated) {
    final String pathName = folder.getFullPathName();
    if (foldersByPath.containsKey(pathName)) {
      // We already know about the folder, so use the saved node.
      final EmailFolderTree childNode = foldersByPath.get(pathName);
      // Only replace the stored folder with one that has a type.
      if (folder.getType() != 0) {
        childNode.folder = folder;
      }

      childNode.updated = updated;

      return childNode;
    }

    final EmailFolderTree childNode = new EmailFolderTree(folder);
    childNode.parent = this;
    childNode.foldersByPath = foldersByPath;
    childNode.depth = depth + 1;
    if (updated) {
      childNode.updated = true;
    }
    // Set for every node created here, as well as for the root.
    childNode.virtual = true;
    incrementDescendants();
    foldersByPath.put(folder.getFullPathName(), childNode);
    children.add(childNode);
    return childNode;

  }

  /**
   * Looks up the parent node by path anywhere in the tree. If the parent is not found, it is first
   * added as a child of this node.
   */
  private void addNestedFolder(EmailFolder parent, EmailFolder child, boolean updated) {
    final String pathName = parent.getFullPathName();
    if (foldersByPath.containsKey(pathName)) {
      // We already know about the parent, so use the saved node.
      final EmailFolderTree parentNode = foldersByPath.get(pathName);
      // Only replace the stored folder with one that has a type.
      if (parent.getType() != 0) {
        parentNode.folder = parent;
      }

      parentNode.updated = updated;

      parentNode.addChild(child, updated);
    } else {
      final EmailFolderTree parentNode = addChild(parent, updated);
      parentNode.addChild(child, updated);
    }
  }

  /**
   * For example, "A/B/C" in an empty tree creates synthetic "A" under the root and synthetic "A/B"
   * under "A", then puts C under "A/B" at depths 1, 2 and 3. The root's descendant count becomes
   * 3.
   */
  private void addFolder(EmailFolder folder, boolean updated) {
    final Matcher matcher = GMAIL_PREFIX_PATTERN.matcher(folder.getFullPathName());
    final String trimmedPath = matcher.replaceAll("");
    // Intermediate keys are built from the trimmed segments. A prefixed folder is still stored
    // under its untrimmed full path.
    final String[] pathNames = trimmedPath.split("/");
    if (pathNames.length == 1) {
      addChild(folder, updated);
      return;
    }

    final StringBuilder pathBuilder = new StringBuilder();
    final int lastPathIndex = pathNames.length - 1;
    // Starts at this node's folder, which is the root with path "" when called from buildTree.
    EmailFolder lastFolder = this.folder;
    for (int i = 0; i < lastPathIndex; i++) {
      pathBuilder.append(pathNames[i]);
      final String pathName = pathBuilder.toString();
      if (foldersByPath.containsKey(pathName)) {
        final EmailFolderTree parent = foldersByPath.get(pathName);
        // An existing ancestor is marked updated regardless of the updated argument.
        parent.updated = true;
        lastFolder = parent.folder;
      } else {
        final EmailFolder parent = new EmailFolder();
        parent.setDisplayName(pathNames[i]);
        parent.setFullPathName(pathName);
        addNestedFolder(lastFolder, parent, updated);
        lastFolder = parent;
      }
      pathBuilder.append("/");
    }
    addNestedFolder(lastFolder, folder, updated);
  }

  /**
   * The root has an empty path and depth 0. Folders are added in list order, each with updated set
   * to false.
   */
  public static EmailFolderTree buildTree(List<EmailFolder> folders) {
    debugLog("buildTree");
    final EmailFolder rootFolder = new EmailFolder();
    rootFolder.setFullPathName("");
    final EmailFolderTree root = new EmailFolderTree(rootFolder);
    root.virtual = true;
    for (EmailFolder folder : folders) {
      root.addFolder(folder, false);
    }
    return root;
  }

  /**
   * Recursively walk back up the tree and increment the descendant count for each ancestor.
   */
  private void incrementDescendants() {
    descendantCount++;
    if (parent != null) {
      parent.incrementDescendants();
    }
  }

  /**
   * Lists full paths in pre-order, one per line, starting with this node.
   */
  private String describeTree() {
    String s = folder.getFullPathName();
    for (EmailFolderTree node : children) {
      s += "\n" + node.describeTree();
    }
    return s;
  }

  public List<EmailFolderTree> getChildren() {
    return children;
  }

  public int getDepth() {
    return depth;
  }

  /**
   * Collects ancestors and pops them from the root downward. It returns the outermost one that is
   * not virtual, or else the direct parent. The root has no ancestors, so it gets null.
   */
  public EmailFolderTree getRealAncestor() {
    Deque<EmailFolderTree> stack = new ArrayDeque<>();
    EmailFolderTree node = parent;
    while (node != null) {
      stack.push(node);
      node = node.parent;
    }
    while (stack.peek() != null) {
      node = stack.pop();
      if (!node.virtual || node == parent) {
        return node;
      }
    }
    return null;
  }

  public EmailFolder getFolder() {
    return folder;
  }

  public EmailFolderTree getParent() {
    return parent;
  }

  public EmailFolderTree findNode(EmailFolder folder) {
    return foldersByPath.get(folder.getFullPathName());
  }

  /**
   * A non-virtual node returns 0. A virtual node counts all its children, and recursively adds the
   * counts of its children.
   */
  public int countRealFolders() {
    if (!virtual) {
      return 0;
    }
    int count = children.size();
    for (EmailFolderTree child : children) {
      count += child.countRealFolders();
    }
    return count;
  }

  public boolean isVirtual() {
    return virtual;
  }

  @Override
  public String toString() {
    return describeTree();
  }

  private static void debugLog(final String str) {
  }
}
