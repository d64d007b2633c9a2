/*
 * Renders an HTML status page of declared transactions for a web management console. doAction
 * chooses between a summary of three lists from TransactionMonitorManager (active, failed and
 * slowest transactions) and a detail view of one transaction named by the tid and type request
 * parameters. Both views go through printTransactionMonitorStatusInfo, which writes a highlighted
 * heading, a six-column table and one row per transaction built by
 * getTransactionMonitorStatusInfo. Summary rows link back to the same URL with tid and type, and
 * the detail view resolves that pair by searching the matching list again. Text taken from
 * transactions or the request passes through escapeHtml before it is embedded.
 */
package com.baidu.fishingnet.bjf.management.web.transaction;

import com.baidu.bjf.management.web.WebManagerModule;
import com.baidu.fishingnet.bjf.transaction.TransactionMonitorManager;
import com.baidu.fishingnet.component.transaction.TransactionInfo;
import com.baidu.fishingnet.core.MonitorInfo;
import com.baidu.fishingnet.core.MonitorInfoSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class TransactionWebManagerModule implements WebManagerModule {

    /**
     * These three values are written into the detail links as the type parameter and matched again
     * in printExtraInfo, so they must stay equal to each other. TYPE_RUN also serves as the status
     * label for active rows.
     */
    private static final String TYPE_RUN = "running";
    private static final String TYPE_ERROR = "error";
    private static final String TYPE_COSTTIME = "costtime";

    /**
     * Takes a monitor name and a result count, so it needs a String argument and then an integer.
     */
    private static final String RESULT_HEAD_DESC = "<FONT style='BACKGROUND-COLOR: #ffff00'>%s count:(%d)</FONT><br>";

    @Override
    public String doAction(String requestUrl, HttpServletRequest request, HttpServletResponse response) {
        String tid = request.getParameter("tid");
        String type = request.getParameter("type");
        StringBuilder builder = new StringBuilder();
        // The detail view runs only when both parameters are present. If either is missing, the
        // summary is rendered instead, even when the other parameter is set.
        if (tid != null && type != null) {
            printExtraInfo(builder, tid, type);
        } else {
            printAll(builder, requestUrl);
        }

        return builder.toString();
    }

    @Override
    public String getName() {
        return "Declared Transaction Status";
    }

    @Override
    public void init() {

    }

    @Override
    public void destroy() {

    }

    private void printAll(StringBuilder builder, String url) {
        List<TransactionInfo> transactions = TransactionMonitorManager.getTransactions();
        builder.append("<h1>Transaction Status Summary</h1>");
        String head = "Here lists all active transaction status(" + transactions.size() + ")";
        printTransactionMonitorStatusInfo(builder, head, transactions, TYPE_RUN, url);

        transactions = TransactionMonitorManager.getErrorsTransactions();
        // This reverses the list returned by the manager in place, so the error list is shown in
        // the opposite of its stored order.
        Collections.reverse(transactions);
        head = "Here lists failed transaction status(" + transactions.size() + ")";
        printTransactionMonitorStatusInfo(builder, head, transactions, TYPE_ERROR, url);

        transactions = TransactionMonitorManager.getTopTimeCostTransactions();
        // Sorting uses the natural ordering of TransactionInfo, and the reverse that follows turns
        // it into descending order.
        Collections.sort(transactions);
        Collections.reverse(transactions);
        head = "Here lists top time cost transaction status(" + transactions.size() + ")";
        printTransactionMonitorStatusInfo(builder, head, transactions, TYPE_COSTTIME, url);
    }

    private void printExtraInfo(StringBuilder builder, String tid, String type) {
        // An unknown type writes a plain error message and no table. A tid that is not in the
        // chosen list writes nothing at all.
        if (TYPE_RUN.equals(type)) {
            printSqlList(builder, tid, TransactionMonitorManager.getTransactions(), type);
        } else if (TYPE_ERROR.equals(type)) {
            printSqlList(builder, tid, TransactionMonitorManager.getErrorsTransactions(), type);
        } else if (TYPE_COSTTIME.equals(type)) {
            printSqlList(builder, tid, TransactionMonitorManager.getTopTimeCostTransactions(), type);
        } else {
            builder.append("error type parameter!");
        }
    }

    private TransactionInfo getMonitorStatus(String tid, List<TransactionInfo> statusList) {
        TransactionInfo ret = null;
        // The loop walks a copy taken here, so later changes to the source list do not affect it.
        // The first transaction whose id equals tid wins, and null is returned when none matches.
        List<TransactionInfo> list = new ArrayList<TransactionInfo>(statusList);
        for (TransactionInfo transactionMonitorStatus : list) {
            if (tid.equals(transactionMonitorStatus.getId())) {
                ret = transactionMonitorStatus;
                break;
            }
        }
        return ret;
    }

    private void printSqlList(StringBuilder builder, String tid, List<TransactionInfo> statusList, String type) {
        TransactionInfo ms = getMonitorStatus(tid, statusList);
        if (ms != null) {
            // The escaped tid becomes the heading. The null url passed to
            // printTransactionMonitorStatusInfo leaves the "extra info" cell empty, so the detail
            // row has no link to itself.
            String head = escapeHtml(tid);
            List<TransactionInfo> status = new ArrayList<TransactionInfo>(1);
            status.add(ms);
            printTransactionMonitorStatusInfo(builder, head, status, type, null);

            // After the single-row table, the full results of each non-empty monitor are listed.
            builder.append(getExtraInfoAsFormat(ms));
        }
    }

    private void printTransactionMonitorStatusInfo(StringBuilder builder, String head, List<TransactionInfo> transactions,
                                                   String type, String url) {
        // When head is null, no heading is written, but the table is still emitted.
        if (head != null) {
            builder.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
            builder.append(head);
            builder.append("</FONT>");
        }
        builder.append(getTableHead());

        for (TransactionInfo status : transactions) {
            builder.append(getTransactionMonitorStatusInfo(status, type, url));
        }

        builder.append(getTableTail());
    }


    private String getTableTail() {
        return "</TABLE><br>";
    }

    private String getTableHead() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
        buffer.append("<THEAD>");
        buffer.append("   <TR bgcolor=#cccccc>");
        buffer.append("     <TH>owner (ms)</TH>");
        buffer.append("     <TH>transaction description</TH>");
        buffer.append("     <TH>begin time</TH>");
        buffer.append("     <TH>time cost(ms)</TH>");
        buffer.append("     <TH>status</TH>");
        buffer.append("     <TH>extra info</TH>");
        buffer.append("   </TR>");
        buffer.append(" </THEAD> ");
        return buffer.toString();
    }


    private String getTransactionMonitorStatusInfo(TransactionInfo status, String type, String url) {
        String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>";
        String runStatus;
        // An active transaction shows "running". A finished one shows "finished(ok)" or a red
        // failure note; for example, error message a<b gives "finished(<font
        // color='#FF0000'>failed[a&lt;b]</font>)".
        if (status.isActive()) {
            runStatus = TYPE_RUN;
        } else {
            runStatus = "finished(";
            runStatus += status.isSuccess() ? "ok)" : "<font color='#FF0000'>failed[" + escapeHtml(status.getErrorMsg()) + "]</font>)";
        }

        String info = "";
        if (url != null) {
            info = getDescAsFormat(status, type, url);
        }

        String id = "";
        if (status.getMethodInfo() != null) {
            String traceDetail = status.getMethodInfo().toString();
            id = escapeHtml(traceDetail);
        }
        // These replacements run after escaping, so the line breaks and bold tags they insert stay
        // live HTML while the rest of the text stays escaped. Text between tx:: and ::tx becomes
        // bold, and the leading package prefix is removed. When there is no method info, id is
        // empty and none of these replacements change anything.
        id = StringUtils.replace(id, "\r\n", "<br>");
        id = StringUtils.replace(id, "com.baidu.", "");
        id = StringUtils.replace(id, "tx::", "<b>");
        id = StringUtils.replace(id, "::tx", "</b>");

        String ucid = "";
        if (status.getPrincipal() != null) {
        	ucid = status.getPrincipal().getName();
        }
        // A principal name that is not blank goes on its own line above the method trace.
        if (StringUtils.isNotBlank(ucid)) {
        	id = "ucid:" + escapeHtml(ucid) + "<br>" + id;
        }

        String monitorResultDesc = "";
        // The time cost comes from the traced method when method info exists, and from the
        // transaction itself otherwise. It is followed by one [name:time] entry for each monitor
        // set.
        if (status.getMethodInfo() != null) {
            monitorResultDesc += status.getMethodInfo().getMethod().getTimetook();
        } else {
            monitorResultDesc += status.timeTook();
        }
        Map<String, MonitorInfoSet> monitorInfoSets = status.getMonitorInfoSets();
        Set<String> monitorNames = monitorInfoSets.keySet();
        for (String name : monitorNames) {
            monitorResultDesc += "[" + escapeHtml(name) + ":" + monitorInfoSets.get(name).timeTook() + "]";
        }

        String desc = escapeHtml(status.getTransactionDesc());
        // The PROPAGATION_ and ISOLATION_ prefixes are removed from the description to keep the
        // column short.
        desc = StringUtils.replace(desc, "PROPAGATION_", "");
        desc = StringUtils.replace(desc, "ISOLATION_", "");

        String dateString = DateFormatUtils.format(status.getBegin(), "yyyy-MM-dd HH:mm:ss");
        // The space between date and time becomes a line break, so the two stack inside the cell.
        dateString = StringUtils.replace(dateString, " ", "<br>");
        return String.format(contentTemplate, id, desc,
                dateString,
                monitorResultDesc, runStatus, info);
    }

    /**
     * 使用范例<br>
     * <code>
     * getDescAsFormat(TransactionInfo status, String type, String
     * url);
     * </code>
     *
     * @return desc by format string.
     */
    public String getDescAsFormat(TransactionInfo status,
                                  String type, String url) {
        // 200 is only the initial capacity, and the buffer grows past it when needed.
        int bodyLength = 200;
        StringBuffer buffer = new StringBuffer(bodyLength);
        String desc;
        Map<String, MonitorInfoSet> monitorInfoSets = status.getMonitorInfoSets();
        Set<String> monitorNames = monitorInfoSets.keySet();
        for (String name : monitorNames) {
            // One highlighted count line is written per monitor set, including sets with zero
            // results, ahead of the link.
            desc = String.format(RESULT_HEAD_DESC, escapeHtml(name), monitorInfoSets.get(name).getResults().size());
            buffer.append(desc);
        }

        // Each piece is escaped, and escapeHtml also turns ' into &#39;, so no value can close the
        // single-quoted href.
        buffer.append("<a href='").append(escapeHtml(url));
        // The link reuses the page URL with tid and type, which doAction reads back to open the
        // detail view.
        buffer.append("?tid=").append(escapeHtml(status.getId()));
        buffer.append("&type=").append(escapeHtml(type));
        buffer.append("' target='_blank'>view detail</a>");

        return buffer.toString();
    }

    /**
     * Builds the detail text for one transaction. Monitor sets with no results are skipped
     * entirely. Each result is rendered by its toString, escaped and wrapped in brackets on its
     * own line.
     */
    public String getExtraInfoAsFormat(TransactionInfo status) {
        StringBuilder builder = new StringBuilder();
        int count;
        Map<String, MonitorInfoSet> monitorInfoSets = status.getMonitorInfoSets();
        Set<String> monitorNames = monitorInfoSets.keySet();
        for (String name : monitorNames) {
            count = monitorInfoSets.get(name).getResults().size();
            if (count > 0) {
                String desc = String.format(RESULT_HEAD_DESC, escapeHtml(name), count);
                builder.append(desc);
                List<MonitorInfo> results = monitorInfoSets.get(name).getResults();
                for (MonitorInfo result : results) {
                    builder.append("[").append(escapeHtml(String.valueOf(result))).append("]<br>");
                }
            }
        }

        return builder.toString();
    }

    private static String escapeHtml(String text) {
        // commons-lang escapeHtml leaves apostrophes as they are, so the extra replacement is what
        // keeps values from ending the single-quoted attributes built in this class.
        return StringUtils.replace(StringEscapeUtils.escapeHtml(text), "'", "&#39;");
    }


}
