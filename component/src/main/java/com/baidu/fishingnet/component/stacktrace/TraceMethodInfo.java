/*
 * Forms one node of a call tree: a MethodInfo, its depth, links to its parent and children, and
 * attached transaction, cache and thread data. StackTrace creates and links the nodes. The
 * rendering methods walk these links to print indented lines, one per call, with the ancestors of
 * a chosen node printed above its own subtree. Children, caches and the transaction set are
 * created lazily, so their getters return null until something is added.
 */
package com.baidu.fishingnet.component.stacktrace;

import com.baidu.fishingnet.component.cache.CacheMonitor;
import com.baidu.fishingnet.component.thread.ThreadInfo;
import com.baidu.fishingnet.component.transaction.TransactionInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TraceMethodInfo implements Serializable {
    private static final String   BREAK_LINE      = "\r\n";

    private static final String   PREFIX_SEPARATE = "|-";

    private static final long     serialVersionUID = -1533051383284096261L;

    private MethodInfo            method;
    private int                   level;
    /**
     * Filled by addTransactionInfo; isTransactional looks only at the single transactionInfo
     * field, not at this set.
     */
    private Set<TransactionInfo>  transactionInfos;
    private TraceMethodInfo       parent;
    /**
     * Kept in call order, since addChild appends.
     */
    private List<TraceMethodInfo> children;
    private List<CacheMonitor>    caches;
    private ThreadInfo            threadInfo;
    private TransactionInfo       transactionInfo;

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public TraceMethodInfo(MethodInfo method, int level){
        this.method = method;
        this.level = level;
    }

    /**
     * @return the method
     */
    public MethodInfo getMethod() {
        return method;
    }

    /**
     * @param method the method to set
     */
    public void setMethod(MethodInfo method) {
        this.method = method;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Sets this node's level and recurses so each child sits one deeper; resetting to 2 puts
     * children at 3 and grandchildren at 4.
     */
    public void resetLevel(int level) {
        this.setLevel(level);
        if (CollectionUtils.isNotEmpty(children)) {
            int subLevel = level + 1;
            for (Iterator<TraceMethodInfo> iterator = children.iterator(); iterator.hasNext();) {
                TraceMethodInfo method = iterator.next();
                method.resetLevel(subLevel);
            }
        }
    }

    public boolean isEqual(MethodInfo method) {
        // Compares by reference, so an equal-looking MethodInfo that is a different object gives
        // false.
        return this.getMethod() == method;
    }

    public String desc(boolean markTransaction) {
        // One separator per level: level 2 gives |-|- before the method text.
        String prefix = StringUtils.repeat(PREFIX_SEPARATE, this.level);
        // Marks are shown when asked for or when the node has no transaction info, so only
        // transactional nodes can hide them.
        return prefix + method.toString(markTransaction || !isTransactional());
    }

    private boolean isTransactional() {
        return getTransactionInfo() != null;
    }

    public String toChildrenString(boolean markTransaction) {
        int size = this.size();
        if (size == 0) {
            return "";
        }

        // The capacity is only a starting guess of 100 characters per node; the builder grows past
        // it as needed.
        int guessBufferSize = size * 100;
        StringBuilder buffer = new StringBuilder(guessBufferSize);
        buffer.append(desc(markTransaction)).append(BREAK_LINE);
        if (CollectionUtils.isNotEmpty(children)) {
            for (Iterator<TraceMethodInfo> iterator = children.iterator(); iterator.hasNext();) {
                TraceMethodInfo next = iterator.next();
                // Only the starting node gets the caller's flag; descendants pass false, so their
                // marks show only if they have no transaction info.
                buffer.append(next.toChildrenString(false));
            }
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return toString(this);
    }

    public List<TraceMethodInfo> asList() {
        List<TraceMethodInfo> methodList = new LinkedList<TraceMethodInfo>();
        // Ancestors are inserted at the front one by one, so the list runs from the root down, and
        // this subtree follows in pre-order.
        TraceMethodInfo p = this.parent;
        while (p != null) {
            methodList.add(0, p);
            p = p.parent;
        }
        methodList.addAll(this.asSubList());
        return methodList;
    }

    private List<TraceMethodInfo> asSubList() {
        List<TraceMethodInfo> methodList = new LinkedList<TraceMethodInfo>();
        methodList.add(this);

        if (CollectionUtils.isNotEmpty(children)) {
            for (Iterator<TraceMethodInfo> iterator = children.iterator(); iterator.hasNext();) {
                TraceMethodInfo info = iterator.next();
                methodList.addAll(info.asSubList());
            }
        }
        return methodList;

    }

    public TraceMethodInfo getTop() {
        // Walks parent links up to the node that has no parent.
        TraceMethodInfo p = this;
        while (p.parent != null) {
            p = p.parent;
        }
        return p;
    }

    public String toString(TraceMethodInfo info) {
        // Sized from this node's tree even when info belongs elsewhere; the capacity is only a
        // hint.
        int guessBufferSize = this.size() * 120;
        StringBuilder buffer = new StringBuilder(guessBufferSize);
        TraceMethodInfo p = info.parent;
        while (p != null) {
            // Each ancestor is inserted at the front, so after the loop the root's line comes
            // first and info's parent comes last, all rendered with the flag off.
            buffer.insert(0, BREAK_LINE).insert(0, p.desc(false));
            p = p.parent;
        }
        // Then info and its subtree follow, with marks requested for info itself.
        buffer.append(info.toChildrenString(true));
        return buffer.toString();
    }

    /**
     * Does not set the child's parent; StackTrace.entry and append set it separately.
     */
    public void addChild(TraceMethodInfo child) {
        if (children == null) {
            children = new LinkedList<TraceMethodInfo>();
        }
        children.add(child);
    }

    /**
     * @param parent the parent to set
     */
    public void setParent(TraceMethodInfo parent) {
        this.parent = parent;
    }

    public int size() {
        // Counts this node plus all descendants recursively; a leaf gives 1, so the result is
        // never below 1.
        int size = 1;
        if (CollectionUtils.isNotEmpty(children)) {
            for (Iterator<TraceMethodInfo> iterator = children.iterator(); iterator.hasNext();) {
                TraceMethodInfo info = iterator.next();
                size += info.size();
            }
        }

        return size;
    }

    /*
     * return the transactionInfos
     */
    public Set<TransactionInfo> getTransactionInfos() {
        return transactionInfos;
    }

    /**
     * add a transactionInfo
     * @param transactionInfo
     */
    public void addTransactionInfo(TransactionInfo transactionInfo) {
        // The set drops duplicates by TransactionInfo's equals and hashCode, then the info is
        // given this node through setMethodInfo, so a null argument fails there.
        if (transactionInfos == null) {
            transactionInfos = new HashSet<TransactionInfo>();
        }
        transactionInfos.add(transactionInfo);
        transactionInfo.setMethodInfo(this);
    }

    /*
     * return caches
     */
    public List<CacheMonitor> getCaches() {
        return caches;
    }

    public void addCacheMonitor(CacheMonitor cache) {
        // Caches are kept in insertion order in a list created on first add.
        if (caches == null) {
            caches = new LinkedList<CacheMonitor>();
        }
        caches.add(cache);
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }

    public void setThreadInfo(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

}
