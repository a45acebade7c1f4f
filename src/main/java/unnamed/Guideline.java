/*
 * Models a zero-thickness guide line along one axis of its parent, placed at a fixed offset from
 * the start, at an offset back from the end, or at a percentage of the span. A single anchor, mTop
 * when horizontal and mLeft when vertical, fills every anchor slot, so all connections meet at
 * that edge. addToSolver turns the chosen placement into solver equations, updateFromSolver reads
 * the solved position back into the bounds, and addConnections resolves the position directly
 * without the solver. Each placement setter resets the other two to -1, which all three paths
 * treat as unset, checking begin, then end, then percent.
 */
package unnamed;

import java.util.ArrayList;

public class Guideline extends ConstraintWidget {
    protected float percent = -1f;
    protected int beginOffset = -1;
    protected int endOffset = -1;
    private ConstraintAnchor anchor = this.mTop;
    private int orientation = 0; // 0: horizontal (default), 1: vertical
    private boolean relativeToEnd = false;
    private int spare = 0;
    private Bounds bounds = new Bounds();
    private int depth = 8;

    /**
     * Replaces the inherited anchor list and array so they hold only the single anchor, which is
     * mTop by default.
     */
    public Guideline() {
        mAnchors.clear();
        mAnchors.add(anchor);
        for (int i = 0; i < mAnchorArray.length; i++) {
            mAnchorArray[i] = anchor;
        }
    }

    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type2 anchorType) {
        // Only sides on the guideline's own axis exist: a vertical guideline answers LEFT or RIGHT
        // and a horizontal one TOP or BOTTOM, each with the single anchor. Center, baseline and
        // NONE give null. A side on the other axis, such as TOP for a vertical guideline, breaks
        // out of the switch and ends in the AssertionError.
        switch (anchorType) {
            case LEFT:
            case RIGHT: {
                if (orientation == 1) {
                    return anchor;
                }
                break;
            }
            case TOP:
            case BOTTOM: {
                if (orientation == 0) {
                    return anchor;
                }
                break;
            }
            case BASELINE:
            case CENTER:
            case CENTER_X:
            case CENTER_Y:
            case NONE: {
                return null;
            }
            default:
                break;
        }

        throw new AssertionError(anchorType.name());
    }

    @Override
    public boolean isGuideline() {
        return true;
    }

    @Override
    public void updateFromSolver(LinearSystem system) {
        // Without a parent there are no extents to span, so the bounds are left untouched.
        if (getParent() == null) {
            return;
        }
        int position = system.getObjectVariableValue(anchor);
        // A vertical guideline sits at x equal to the solved value, zero wide and as tall as the
        // parent; a horizontal one mirrors this on y.
        if (orientation == 1) {
            setX(position);
            setY(0);
            setHeight(getParent().getHeight());
            setWidth(0);
        } else {
            setX(0);
            setY(position);
            setWidth(getParent().getWidth());
            setHeight(0);
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Offsets below zero are ignored, which keeps -1 free to mean unset; the same holds for
     * setEndOffset.
     */
    public void setBeginOffset(int offset) {
        if (offset > -1) {
            percent = -1f;
            beginOffset = offset;
            endOffset = -1;
        }
    }

    public void setEndOffset(int offset) {
        if (offset > -1) {
            percent = -1f;
            beginOffset = -1;
            endOffset = offset;
        }
    }

    /**
     * Any value above -1 is accepted and clears both offsets.
     */
    public void setPercent(float value) {
        if (value > -1) {
            percent = value;
            beginOffset = -1;
            endOffset = -1;
        }
    }

    /**
     * Swaps the single anchor between mLeft and mTop and rebuilds the list and array to match. An
     * unchanged orientation returns early and leaves them as they are.
     */
    public void setOrientation(int orientation) {
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        mAnchors.clear();
        if (this.orientation == 1) {
            anchor = this.mLeft;
        } else {
            anchor = this.mTop;
        }
        mAnchors.add(anchor);
        for (int i = 0; i < mAnchorArray.length; i++) {
            mAnchorArray[i] = anchor;
        }
    }

    @Override
    public void addToSolver(LinearSystem system) {
        ConstraintWidgetContainer parent = (ConstraintWidgetContainer) getParent();
        if (parent == null) {
            return;
        }
        // left and right start as the parent's horizontal edges and are swapped for top and bottom
        // when the guideline is horizontal. parentWrapContent likewise reads dimension behaviour 0
        // or 1 to match the axis.
        ConstraintAnchor left = parent.getAnchor(ConstraintAnchor.Type2.LEFT);
        ConstraintAnchor right = parent.getAnchor(ConstraintAnchor.Type2.RIGHT);
        boolean parentWrapContent = parentWidget != null ? parentWidget.dimensionBehaviours[0] == DimensionBehaviour.WRAP_CONTENT : false;
        if (orientation == 0) {
            left = parent.getAnchor(ConstraintAnchor.Type2.TOP);
            right = parent.getAnchor(ConstraintAnchor.Type2.BOTTOM);
            parentWrapContent = parentWidget != null ? parentWidget.dimensionBehaviours[1] == DimensionBehaviour.WRAP_CONTENT : false;
        }
        // With a begin offset the anchor equals the parent's start plus the offset, so a start of
        // 0 and an offset of 16 give 16. When the parent wraps its content, an added inequality
        // keeps the parent's end at or beyond the guideline.
        if (beginOffset != -1) {
            SolverVariable begin = system.createObjectVariable(anchor);
            SolverVariable parentLeft = system.createObjectVariable(left);
            int offset = beginOffset;
            system.addEquality(begin, parentLeft, offset, 6);
            if (parentWrapContent) {
                SolverVariable parentRight = system.createObjectVariable(right);
                system.addGreaterThan(parentRight, begin, 0, 5);
            }
        } else if (endOffset != -1) {
            SolverVariable end = system.createObjectVariable(anchor);
            SolverVariable parentRight = system.createObjectVariable(right);
            int offset = -endOffset;
            system.addEquality(end, parentRight, offset, 6);
            if (parentWrapContent) {
                SolverVariable parentLeft = system.createObjectVariable(left);
                system.addGreaterThan(end, parentLeft, 0, 5);
                system.addGreaterThan(parentRight, end, 0, 5);
            }
        } else if (percent != -1) {
            system.addConstraint(LinearSystem.createRowDimensionPercent(system,
                    system.createObjectVariable(anchor),
                    system.createObjectVariable(left),
                    system.createObjectVariable(right),
                    percent, relativeToEnd));
        }
    }

    @Override
    public void addConnections(int destOrientation) {
        // Resolves positions straight from the parent's resolution nodes. The cross-axis sides sit
        // at the parent's top or left with offset 0, and both main-axis sides take the same offset
        // because the guideline has no thickness.
        ConstraintWidget parent = getParent();
        if (parent == null) {
            return;
        }
        if (getOrientation() == 1) {
            mTop.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), 0);
            mBottom.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), 0);
            if (beginOffset != -1) {
                mLeft.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), beginOffset);
                mRight.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), beginOffset);
            } else if (endOffset != -1) {
                mLeft.getResolutionNode().resolve(1, parent.mRight.getResolutionNode(), -endOffset);
                mRight.getResolutionNode().resolve(1, parent.mRight.getResolutionNode(), -endOffset);
            } else if (percent != -1) {
                // A percentage resolves only when the parent's width is fixed: 0.25 of 400 gives
                // 100. Otherwise the left and right sides stay unresolved here.
                if (parent.getHorizontalDimensionBehaviour() == DimensionBehaviour.FIXED) {
                    int offset = (int) (parent.mWidth * percent);
                    mLeft.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), offset);
                    mRight.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), offset);
                }
            }
        } else {
            mLeft.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), 0);
            mRight.getResolutionNode().resolve(1, parent.mLeft.getResolutionNode(), 0);
            if (beginOffset != -1) {
                mTop.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), beginOffset);
                mBottom.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), beginOffset);
            } else if (endOffset != -1) {
                mTop.getResolutionNode().resolve(1, parent.mBottom.getResolutionNode(), -endOffset);
                mBottom.getResolutionNode().resolve(1, parent.mBottom.getResolutionNode(), -endOffset);
            } else if (percent != -1) {
                // Same rule on the vertical axis, using the parent's fixed height.
                if (parent.getVerticalDimensionBehaviour() == DimensionBehaviour.FIXED) {
                    int offset = (int) (parent.mHeight * percent);
                    mTop.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), offset);
                    mBottom.getResolutionNode().resolve(1, parent.mTop.getResolutionNode(), offset);
                }
            }
        }
    }

    /**
     * Returns the field itself, so callers see the single-anchor list that setOrientation
     * rebuilds.
     */
    @Override
    public ArrayList<ConstraintAnchor> getAnchors() {
        return mAnchors;
    }
}
