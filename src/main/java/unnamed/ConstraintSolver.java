/*
 * Positions widgets from their anchor constraints in two phases. computeOrder collects every
 * widget that is not directly resolvable, with its children and anchor targets, into
 * orderedWidgets, and puts the rest in unorderedWidgets. solveAll then places each of those
 * through solveWidget, which resolves a widget's anchor targets before the widget itself.
 * computeOrder must run before solveAll, because unorderedWidgets is only filled there. Horizontal
 * and vertical lists and sets are selected by orientation 0 or 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConstraintSolver {
    public final int[] resultBounds;
    int lastHorizontalIndex;
    int lastVerticalIndex;
    List<ConstraintWidget> horizontalWidgets;
    /**
     * Cached result of computeOrder; once it is non-empty, later calls return it without
     * recomputing.
     */
    List<ConstraintWidget> orderedWidgets;
    /**
     * Widgets from widgets that computeOrder did not collect; the only list solveAll walks.
     */
    List<ConstraintWidget> unorderedWidgets;
    HashSet<ConstraintWidget> horizontalSet;
    HashSet<ConstraintWidget> verticalSet;
    List<ConstraintWidget> verticalWidgets;
    public List<ConstraintWidget> widgets;
    public boolean skipRefresh;

    /**
     * Holds the caller's list by reference, so later changes to it are seen by computeOrder.
     */
    ConstraintSolver(List<ConstraintWidget> list) {
        this.lastHorizontalIndex = -1;
        this.lastVerticalIndex = -1;
        this.skipRefresh = false;
        this.resultBounds = new int[]{-1, -1};
        this.horizontalWidgets = new ArrayList();
        this.verticalWidgets = new ArrayList();
        this.horizontalSet = new HashSet();
        this.verticalSet = new HashSet();
        this.orderedWidgets = new ArrayList();
        this.unorderedWidgets = new ArrayList();
        this.widgets = list;
    }

    ConstraintSolver(List<ConstraintWidget> list, boolean skipRefresh) {
        this.lastHorizontalIndex = -1;
        this.lastVerticalIndex = -1;
        this.skipRefresh = false;
        this.resultBounds = new int[]{-1, -1};
        this.horizontalWidgets = new ArrayList();
        this.verticalWidgets = new ArrayList();
        this.horizontalSet = new HashSet();
        this.verticalSet = new HashSet();
        this.orderedWidgets = new ArrayList();
        this.unorderedWidgets = new ArrayList();
        this.widgets = list;
        this.skipRefresh = skipRefresh;
    }

    // Adds the widget, its children and the widgets its anchors point to, depth first.
    private void collectDependencies(ArrayList<ConstraintWidget> arrayList, ConstraintWidget constraintWidget) {
        // The collected flag is set before recursing, so a cycle such as A anchored to B and B to
        // A stops after adding each once; it is never cleared here, so a widget collected in one
        // call is skipped in later ones.
        if (!constraintWidget.collected) {
            arrayList.add(constraintWidget);
            constraintWidget.collected = true;
            // An ignored widget is still added, but its children and anchor targets are not
            // followed.
            if (!constraintWidget.isIgnored()) {
                if (constraintWidget instanceof WidgetContainer) {
                    WidgetContainer container = (WidgetContainer) constraintWidget;
                    int count = container.childCount;
                    for (int i = 0; i < count; i++) {
                        collectDependencies(arrayList, container.children[i]);
                    }
                }
                for (ConstraintAnchor constraintAnchor : constraintWidget.anchors) {
                    ConstraintAnchor target = constraintAnchor.target;
                    if (target != null) {
                        ConstraintWidget owner = target.owner;
                        // Anchors pointing at the parent are skipped so the parent is not pulled
                        // into the list.
                        if (owner != constraintWidget.getParent()) {
                            collectDependencies(arrayList, owner);
                        }
                    }
                }
            }
        }
    }

    // Positions the widget from its anchor targets, resolving those targets first.
    private void solveWidget(ConstraintWidget constraintWidget) {
        ConstraintWidget baselineOwner;
        // Widgets that are not directly resolvable, or are ignored, are left unchanged and not
        // marked resolved.
        if (constraintWidget.directlyResolvable && !constraintWidget.isIgnored()) {
            ConstraintAnchor constraintAnchor = constraintWidget.rightAnchor.target;
            boolean fromBottom = true;
            // The right anchor takes priority; the left anchor is used only when the right one has
            // no target.
            boolean fromRight = constraintAnchor != null;
            if (!fromRight) {
                constraintAnchor = constraintWidget.leftAnchor.target;
            }
            int edge = 0;
            if (constraintAnchor != null) {
                ConstraintWidget targetOwner = constraintAnchor.owner;
                // The target owner is solved first so its positionX is final before it is read.
                if (!targetOwner.resolved) {
                    solveWidget(targetOwner);
                }
                ConstraintAnchor.Type2 type = constraintAnchor.type;
                // Only RIGHT and LEFT target types set the edge; any other type leaves it at 0.
                if (type == ConstraintAnchor.Type2.RIGHT) {
                    ConstraintWidget rightOwner = constraintAnchor.owner;
                    edge = rightOwner.positionX + rightOwner.getWidth();
                } else if (type == ConstraintAnchor.Type2.LEFT) {
                    edge = constraintAnchor.owner.positionX;
                }
            }
            // Example: right anchor on the LEFT of a widget at x 100, margin 8, width 40 gives
            // edge 92 and bounds 52 to 92; left anchor on the RIGHT of a widget at x 10 with width
            // 30, margin 5, width 40 gives edge 85 and bounds 45 to 85.
            if (fromRight) {
                edge -= constraintWidget.rightAnchor.getMargin();
            } else {
                edge += constraintWidget.leftAnchor.getMargin() + constraintWidget.getWidth();
            }
            constraintWidget.setHorizontalBounds(edge - constraintWidget.getWidth(), edge);
            ConstraintAnchor baselineTarget = constraintWidget.baselineAnchor.target;
            if (baselineTarget != null) {
                ConstraintWidget owner = baselineTarget.owner;
                if (!owner.resolved) {
                    solveWidget(owner);
                }
                baselineOwner = baselineTarget.owner;
            } else {
                baselineOwner = null;
            }
            // A baseline target overrides top and bottom: with the owner at y 20, its baseline
            // distance 14 and this widget's 10, the top is 24, and the method returns before the
            // vertical anchors are read.
            if (baselineOwner != null) {
                int ownerBaseline = baselineOwner.positionY + baselineOwner.baselineDistance;
                int top = ownerBaseline - constraintWidget.baselineDistance;
                constraintWidget.setVerticalBounds(top, constraintWidget.height + top);
                constraintWidget.resolved = true;
                return;
            }
            ConstraintAnchor bottomTarget = constraintWidget.bottomAnchor.target;
            edge = 0;
            if (bottomTarget == null) {
                fromBottom = false;
            }
            // As horizontally, the bottom anchor wins and top is used only without a bottom
            // target; in both branches edge ends as the bottom edge.
            if (fromBottom) {
                constraintAnchor = constraintWidget.bottomAnchor.target;
            } else {
                constraintAnchor = constraintWidget.topAnchor.target;
            }
            if (constraintAnchor != null) {
                ConstraintWidget targetOwner = constraintAnchor.owner;
                if (!targetOwner.resolved) {
                    solveWidget(targetOwner);
                }
                ConstraintAnchor.Type2 type = constraintAnchor.type;
                if (type == ConstraintAnchor.Type2.BOTTOM) {
                    ConstraintWidget bottomOwner = constraintAnchor.owner;
                    edge = bottomOwner.positionY + bottomOwner.getHeight();
                } else if (type == ConstraintAnchor.Type2.TOP) {
                    edge = constraintAnchor.owner.positionY;
                }
            }
            if (fromBottom) {
                edge -= constraintWidget.bottomAnchor.getMargin();
            } else {
                edge += constraintWidget.topAnchor.getMargin() + constraintWidget.getHeight();
            }
            constraintWidget.setVerticalBounds(edge - constraintWidget.getHeight(), edge);
            constraintWidget.resolved = true;
        }
    }

    /**
     * Orientation 0 adds to the horizontal set, 1 to the vertical set, and any other value is
     * ignored.
     */
    void addToGroup(ConstraintWidget constraintWidget, int i) {
        if (i == 0) {
            this.horizontalSet.add(constraintWidget);
        } else if (i == 1) {
            this.verticalSet.add(constraintWidget);
        }
    }

    /**
     * If every widget is directly resolvable, orderedWidgets stays empty, so each call rescans and
     * rebuilds unorderedWidgets.
     */
    List<ConstraintWidget> computeOrder() {
        if (!this.orderedWidgets.isEmpty()) {
            return this.orderedWidgets;
        }
        int size = this.widgets.size();
        for (int i = 0; i < size; i++) {
            ConstraintWidget constraintWidget = this.widgets.get(i);
            if (!constraintWidget.directlyResolvable) {
                collectDependencies((ArrayList<ConstraintWidget>) this.orderedWidgets, constraintWidget);
            }
        }
        this.unorderedWidgets.clear();
        this.unorderedWidgets.addAll(this.widgets);
        this.unorderedWidgets.removeAll(this.orderedWidgets);
        return this.orderedWidgets;
    }

    /**
     * Returns null for any orientation other than 0 or 1, as getWidgetSet does.
     */
    public List<ConstraintWidget> getWidgets(int i) {
        if (i == 0) {
            return this.horizontalWidgets;
        }
        if (i == 1) {
            return this.verticalWidgets;
        }
        return null;
    }

    Set<ConstraintWidget> getWidgetSet(int i) {
        if (i == 0) {
            return this.horizontalSet;
        }
        if (i == 1) {
            return this.verticalSet;
        }
        return null;
    }

    /**
     * solveWidget does not check whether the widget itself is already resolved, so one placed
     * earlier as another's target is computed again from the same targets.
     */
    void solveAll() {
        int size = this.unorderedWidgets.size();
        for (int i = 0; i < size; i++) {
            solveWidget(this.unorderedWidgets.get(i));
        }
    }
}
