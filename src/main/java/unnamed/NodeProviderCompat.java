/*
 * Picks a platform accessibility node provider by API level and routes its callbacks to this
 * object's methods, unwrapping compat nodes into platform nodes on the way out. From API 19 the
 * provider also answers findFocus; on 16 to 18 it covers node creation, text search and actions;
 * below 16 there is no provider. The default methods return null or false, so an instance that
 * overrides nothing reports no virtual nodes and performs no actions.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a platform AccessibilityNodeProvider to overridable methods. Subclasses override
 * createNode, findNodesByText, findFocusNode and performAction, and the platform provider
 * forwards its calls to them.
 */
public class NodeProviderCompat
{
    /**
     * Null below API 16, or when the wrapping constructor is given null.
     */
    private final Object provider;

    public NodeProviderCompat()
    {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 19)
        {
            this.provider = new KitKatProvider(this);
        }
        else if (sdkInt >= 16)
        {
            this.provider = new JellyBeanProvider(this);
        }
        else
        {
            this.provider = null;
        }
    }

    public Object getProvider()
    {
        return provider;
    }

    /**
     * Wraps an object as it is; calls to it do not reach this instance's overrides.
     */
    public NodeProviderCompat(Object provider)
    {
        this.provider = provider;
    }

    public AccessibilityNodeInfoCompat createNode(int virtualViewId)
    {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findNodesByText(String text, int virtualViewId)
    {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocusNode(int focus)
    {
        return null;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments)
    {
        return false;
    }

    static class JellyBeanProvider extends AccessibilityNodeProvider
    {
        final NodeProviderCompat owner;

        JellyBeanProvider(NodeProviderCompat owner)
        {
            this.owner = owner;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId)
        {
            // A null compat node means no node for that id and is passed on as null.
            final AccessibilityNodeInfoCompat nic = owner.createNode(virtualViewId);
            if (nic == null)
                return null;
            return nic.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId)
        {
            // A null list passes through as null; otherwise each compat node is unwrapped in the
            // same order.
            final List<AccessibilityNodeInfoCompat> node_list = owner.findNodesByText(text, virtualViewId);
            if (node_list == null)
                return null;
            final List<AccessibilityNodeInfo> list = new ArrayList<>();
            for (int i = 0, size = node_list.size(); i < size; i++)
            {
                list.add(node_list.get(i).unwrap());
            }
            return list;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments)
        {
            return owner.performAction(virtualViewId, action, arguments);
        }
    }

    /**
     * Adds findFocus, which the platform provider class offers from API 19.
     */
    static class KitKatProvider extends JellyBeanProvider
    {
        KitKatProvider(NodeProviderCompat owner)
        {
            super(owner);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus)
        {
            AccessibilityNodeInfoCompat nic = owner.findFocusNode(focus);
            if (nic == null)
                return null;
            return nic.unwrap();
        }
    }

}
