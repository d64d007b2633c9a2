/*
 * Serves an HTML management page that lists declared caches, empties one cache's stored keys, and
 * toggles reading from and writing to the cache. doAction picks an action from the request
 * parameters. A clear or toggle request ends in a redirect, and any other request, or a failed
 * action, renders the page. Cache data comes from the interceptor map of
 * CacheAnnotationBeanPostProcessor, read by reflection on AbstractCachingInterceptor and grouped
 * by cache name into CacheInfo rows. The read and write switches are two bits of the static RWFLAG
 * byte in CacheManagerFacade. Toggle messages go into static synchronized lists that all instances
 * share.
 */
package com.baidu.fishingnet.bjf.management.web.cache;

import com.baidu.bjf.cache.CacheManagerFacade;
import com.baidu.bjf.cache.CommonCachingModel;
import com.baidu.bjf.cache.annotation.CacheAnnotationBeanPostProcessor;
import com.baidu.bjf.management.web.WebManagerModule;
import com.baidu.fishingnet.bjf.cache.CacheInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springmodules.cache.interceptor.caching.AbstractCachingInterceptor;
import org.springmodules.cache.interceptor.caching.MethodMapCachingInterceptor;
import org.springmodules.cache.provider.CacheProviderFacade;

public class CacheWebManagerModule implements WebManagerModule {

    private static final Logger LOGGER = Logger.getLogger(CacheWebManagerModule.class);
    /**
     * Each toggle appends one message, and nothing here removes entries; the page shows only the
     * last one.
     */
    private static List<String> optReadList = Collections.synchronizedList(new ArrayList<String>());
    private static List<String> optWriteList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both names are looked up on AbstractCachingInterceptor by reflection. If either is absent,
     * getDeclaredMethod or getDeclaredField throws, and doAction logs the exception.
     */
    private static final String modelsMethodName = "models";
    private static final String cacheFieldName = "cache";
    /**
     * These are values of the "type" query parameter, not RWFLAG bits. In the flag, read is bit
     * value 2 and write is bit value 1.
     */
    private static final int READ = 1;
    private static final int WRITE = 2;

    @Override
    public String doAction(String requestUrl, HttpServletRequest request, HttpServletResponse response) {

        StringBuilder out = new StringBuilder();

        // The clear branch is tested first, so a request carrying all four parameters clears the
        // cache and redirects without reaching the type and value branch.
        String cacheName = request.getParameter("cacheName");
        String cacheServiceName = request.getParameter("cacheServiceName");
        String cacherwType = request.getParameter("type");
        String cacherwValue = request.getParameter("value");
        String url = request.getRequestURI();

        if (StringUtils.isNotBlank(cacheName) && StringUtils.isNotBlank(cacheServiceName)) {
            try {
                clearCache(cacheServiceName, cacheName);
                // getRequestURI excludes the query string, so after the redirect a reload shows
                // the page without repeating the action.
                response.sendRedirect(url);
                return "";
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }

        if (StringUtils.isNotBlank(cacherwType) && StringUtils.isNotBlank(cacherwValue)) {
            try {
                // Non-numeric input such as "abc" throws NumberFormatException, which is caught
                // below, and the flag is left untouched.
                int type = Integer.parseInt(cacherwType);
                int value = Integer.parseInt(cacherwValue);
                setCacheProperty(type, value);
                response.sendRedirect(url);
                return "";
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }

        try {
            // The URL is escaped once here because it is spliced into single-quoted href
            // attributes in every link.
            printAll(out, escapeHtmlAttribute(url));
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return out.toString();
    }

    private static String escapeHtmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        // escapeHtml leaves apostrophes as they are, so they are replaced by &#39; to keep a
        // single-quoted attribute from closing early.
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

    @Override
    public String getName() {
        return "Declared Cache Manager";
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    private void printAll(StringBuilder out, String url) throws Exception {
        Map<String, CacheInfo> cacheMap = getCacheInfosMap();

        out.append("<h1>Cache Status Summary</h1>");

        // The count is the number of distinct cache names, not the number of methods.
        String head = "Here lists all cache status(" + cacheMap.size() + ")";

        printCacheMonitorStatusInfo(out, url, head, cacheMap);

        printCacheSwitch(out, url);
    }

    private Map<String, CacheInfo> getCacheInfosMap() throws Exception {

        // Keyed by cache name, so methods from any interceptor that share a cache name merge into
        // one row.
        Map<String, CacheInfo> cacheMap = new HashMap<String, CacheInfo>();

        Map<String, MethodMapCachingInterceptor> cacheInterceptors = getCacheInterceptorFromContainer();

        // With no interceptor map, the result is empty and the heading shows a count of 0.
        if (cacheInterceptors == null) {
            LOGGER.info("Cacheinterceptors is null!");
            return cacheMap;
        }

        Iterator<String> i = cacheInterceptors.keySet().iterator();
        while (i.hasNext()) {
            String cacheServiceName = i.next();
            handleMethodMapCachingInterceptor(cacheMap, cacheServiceName, cacheInterceptors.get(cacheServiceName));
        }
        return cacheMap;
    }

    private Map<String, MethodMapCachingInterceptor> getCacheInterceptorFromContainer() {
        return CacheAnnotationBeanPostProcessor.getCacheinterceptors();
    }

    private MethodMapCachingInterceptor getCacheInterceptorFromContainer(String key) {
        Map<String, MethodMapCachingInterceptor> map = CacheAnnotationBeanPostProcessor.getCacheinterceptors();
        // Returns null when nothing is registered under the key, and clearCache checks for that.
        return map.get(key);
    }

    private void handleMethodMapCachingInterceptor(Map<String, CacheInfo> cacheMap, String cacheServiceName,
            MethodMapCachingInterceptor cacheInterceptor) throws Exception {

        // getDeclaredMethod and getDeclaredField see only members declared on that exact class, so
        // lookup uses the abstract superclass, not MethodMapCachingInterceptor.
        Class<AbstractCachingInterceptor> interceptorClass = AbstractCachingInterceptor.class;

        Method modelsMethod = interceptorClass.getDeclaredMethod(modelsMethodName);
        Field cacheField = interceptorClass.getDeclaredField(cacheFieldName);

        modelsMethod.setAccessible(true);
        cacheField.setAccessible(true);

        // This provider is checked below for CacheManagerFacade, the only kind whose stored keys
        // can be read.
        CacheProviderFacade cache = (CacheProviderFacade) cacheField.get(cacheInterceptor);

        // Keys of the returned map are cast to String method ids, and values are checked for
        // CommonCachingModel.
        Map modelMap = (Map) modelsMethod.invoke(cacheInterceptor);

        if (modelMap == null) {
            LOGGER.info("modelMap with cacheServiceName(" + cacheServiceName + ") is null!");
            return;
        }
        Iterator i = modelMap.keySet().iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            Object o = modelMap.get(id);

            if (o == null) {
                LOGGER.info("MemCachedCachingModel in modelMap key(" + id + "), cacheServiceName(" + cacheServiceName + ") is null!");
                continue;
            }

            // Entries of any other model type are skipped without a log line.
            if (o instanceof CommonCachingModel) {
                CommonCachingModel cachingModel = (CommonCachingModel) o;

                String cacheName = cachingModel.getCacheName();

                CacheInfo cacheInfo = cacheMap.get(cacheName);
                // The first interceptor to reach a cache name fixes its service name. Later
                // interceptors with the same cache name only add methods, so that row's remove
                // link targets the first service.
                if (cacheInfo == null) {
                    cacheInfo = new CacheInfo();
                    cacheInfo.setCacheServiceName(cacheServiceName);
                    cacheMap.put(cacheName, cacheInfo);
                }

                cacheInfo.addMethod(id);

                //set usingcache flag
                if (cache instanceof CacheManagerFacade) {
                    CacheManagerFacade cacheManagerFacade = (CacheManagerFacade) cache;
                    // The flag depends only on cacheName, so repeating this for each method of one
                    // cache gives the same answer each time.
                    Set<String> storedKeys = cacheManagerFacade.getStoredKeys(cacheName);
                    // Null or empty key sets count as not cached; for example, 0 stored keys shows
                    // "false" in the cached column.
                    if (storedKeys == null || storedKeys.size() == 0) {
                        //not using cache
                        cacheInfo.setUsingCache(false);
                    } else {
                        //using cache
                        cacheInfo.setUsingCache(true);
                        continue;
                    }
                }

            }
        }
    }

    /**
     * A null head skips the highlighted banner and prints only the table.
     */
    private void printCacheMonitorStatusInfo(StringBuilder out, String url, String head, Map<String, CacheInfo> cacheMap) {
        if (head != null) {
            out.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
            out.append(head);
            out.append("</FONT>");
        }
        out.append(getTableHead());
        // HashMap iteration order is unspecified, so rows appear in no fixed order.
        Iterator<String> i = cacheMap.keySet().iterator();
        while (i.hasNext()) {
            String cacheName = i.next();
            CacheInfo cacheInfo = cacheMap.get(cacheName);
            out.append(getCacheMonitorStatusInfo(url, cacheName, cacheInfo));
        }
        out.append(getTableTail());
    }

    private String getTableHead() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<TABLE border=1 cellspacing=0  width=100% bordercolorlight=#333333 bordercolordark=#efefef>");
        buffer.append("<THEAD>");
        buffer.append("   <TR bgcolor=#cccccc>");
        buffer.append("     <TH>cacheName</TH>");
        buffer.append("     <TH>method name</TH>");
        buffer.append("     <TH>cached</TH>");
        buffer.append("     <TH>operation</TH>");
        buffer.append("   </TR>");
        buffer.append(" </THEAD> ");

        return buffer.toString();
    }

    private String getTableTail() {
        return "</TABLE><br>";
    }

    private String getCacheMonitorStatusInfo(String url, String cacheName, CacheInfo cacheInfo) {
        // Spring's Assert throws IllegalArgumentException. doAction catches it and returns the
        // partial HTML built so far.
        Assert.notNull(cacheInfo);
        List<String> methodMap = cacheInfo.getMethods();
        Assert.notNull(methodMap);

        String contentTemplate = "<TR><TD>%s</TD><TD>%s</TD><TD>%s</TD><TD>%s</TD></TR>";
        String methods = "";
        Iterator<String> iterator = methodMap.iterator();
        while (iterator.hasNext()) {
            String method = iterator.next();

            // Each method id gets a trailing break; for example, ids a and b give "a<br>b<br>".
            methods = methods + method + "<br>";

        }

        StringBuffer operationBuffer = new StringBuffer();
        // This link carries cacheName and cacheServiceName back into the first branch of doAction.
        operationBuffer.append("<a href='").append(url);
        operationBuffer.append("?cacheName=").append(cacheName);
        operationBuffer.append("&cacheServiceName=").append(cacheInfo.getCacheServiceName());
        operationBuffer.append("' >remove cache</a>");

        String operation = operationBuffer.toString();

        String isInCache = cacheInfo.getUsingCache().toString();

        return String.format(contentTemplate, cacheName, methods, isInCache, operation);
    }

    private void printCacheSwitch(StringBuilder out, String url) {
        // The flag is read once, so the read and write lines reflect the same snapshot.
        byte rwFlag = CacheManagerFacade.getRWFLAG();
        out.append("<FONT style='BACKGROUND-COLOR: #ffff00'>");
        out.append("Here enable/disable cache:");
        out.append("</FONT>");
        out.append("<br>");
        out.append(getReadLine(rwFlag, url));
        out.append(getWriteLine(rwFlag, url));
    }

    private String getReadLine(byte rwFlag, String url) {
        StringBuffer result = new StringBuffer();
        result.append("LOG: ");
        if (optReadList.size() != 0) {
            // Bit value 2 means reading is on. The latest log message is shown on red when reading
            // is off and on green when it is on.
            if ((rwFlag & 2) == 0) {
                result.append("<FONT style='BACKGROUND-COLOR: #f00'>");
                result.append(optReadList.get(optReadList.size() - 1));
                result.append("</FONT>");
            } else {
                result.append("<FONT style='BACKGROUND-COLOR: #0f0'>");
                result.append(optReadList.get(optReadList.size() - 1));
                result.append("</FONT>");
            }
        }
        result.append("<br>");
        result.append("<a href='").append(url);
        result.append("?type=").append(READ);
        // The link asks for the opposite state. With rwFlag 1 (write only), the read bit is 0, so
        // it links "?type=1&value=1" to open reading.
        if ((rwFlag & 2) == 0) {
            result.append("&value=").append(1);
            result.append("' >Open Read from Cache</a>");
        } else {
            result.append("&value=").append(0);
            result.append("' >Close Read from Cache</a>");
        }
        result.append("<br>");
        return result.toString();
    }

    private String getWriteLine(byte rwFlag, String url) {
        StringBuffer result = new StringBuffer();
        result.append("LOG: ");
        if (optWriteList.size() != 0) {
            // Bit value 1 means writing is on, with the same red or green colouring as the read
            // line.
            if ((rwFlag & 1) == 0) {
                result.append("<FONT style='BACKGROUND-COLOR: #f00'>");
                result.append(optWriteList.get(optWriteList.size() - 1));
                result.append("</FONT>");
            } else {
                result.append("<FONT style='BACKGROUND-COLOR: #0f0'>");
                result.append(optWriteList.get(optWriteList.size() - 1));
                result.append("</FONT>");
            }
        }
        result.append("<br>");
        result.append("<a href='").append(url);
        result.append("?type=").append(WRITE);
        // With rwFlag 2 (read only), the write bit is 0, so the link sends "?type=2&value=1".
        if ((rwFlag & 1) == 0) {
            result.append("&value=").append(1);
            result.append("' >Open Write to Cache</a>");
        } else {
            result.append("&value=").append(0);
            result.append("' >Close Write to Cache</a>");
        }
        result.append("<br>");
        return result.toString();
    }

    /**
     * Removes every key tracked for cacheName from the underlying cache manager, then stores back
     * an emptied key set. A cache that is not a CacheManagerFacade is left alone.
     */
    private void clearCache(String cacheServiceName, String cacheName) throws Exception {
        MethodMapCachingInterceptor cacheInterceptor = getCacheInterceptorFromContainer(cacheServiceName);
        if (cacheInterceptor == null) {
            LOGGER.info("MethodMapCachingInterceptor with cacheServiceName(" + cacheServiceName + ") not found!");
            return;
        }
        Class<AbstractCachingInterceptor> interceptorClass = AbstractCachingInterceptor.class;
        Field cacheField = interceptorClass.getDeclaredField(cacheFieldName);

        cacheField.setAccessible(true);

        Object cache = cacheField.get(cacheInterceptor);
        if (cache == null) {
            LOGGER.info("cache in AbstractCachingInterceptor with cacheServiceName(" + cacheServiceName + ") is null!");
            return;
        }
        if (cache instanceof CacheManagerFacade) {
            CacheManagerFacade cacheManagerFacade = (CacheManagerFacade) cache;
            Set<String> storedKeys = cacheManagerFacade.getStoredKeys(cacheName);
            // A null key set means the cache name is unknown to this facade, so nothing is
            // removed.
            if (storedKeys == null) {
                LOGGER.info("storedKeys with cacheServiceName(" + cacheServiceName + ") and cacheName(" + cacheName + ") not found!");
                return;
            }
            Iterator<String> iterator = storedKeys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each key has its own try, so one failed removal does not stop the rest; only the
                // message is logged.
                try {
                    cacheManagerFacade.getCacheManager().remove(key);
                } catch (RuntimeException e) {
                    LOGGER.warn(e.getMessage());
                }
            }
            // The set is emptied even if some removals failed, so those keys stop being tracked.
            storedKeys.clear();
            cacheManagerFacade.setStoredKeys(cacheName, storedKeys);
        }
    }

    private void setCacheProperty(int type, int value) {
        byte rwFlag = CacheManagerFacade.getRWFLAG();
        if (type == READ) {
            //set read from cache
            rwFlag &= ~2; //clear
            if (value != 0) {
                rwFlag |= 2;
                String log = "Opened Read from Cache in " + new Date().toString();
                LOGGER.info(log);
                optReadList.add(log);
            } else {
                String log = "Closed Read from Cache in " + new Date().toString();
                LOGGER.info(log);
                optReadList.add(log);
            }
        } else if (type == WRITE) {
            //set write to cache
            rwFlag &= ~1; //clear
            if (value != 0) {
                rwFlag |= 1;
                String log = "Opened Write to Cache in " + new Date().toString();
                LOGGER.info(log);
                optWriteList.add(log);
            } else {
                String log = "Closed Write to Cache in " + new Date().toString();
                LOGGER.info(log);
                optWriteList.add(log);
            }
        }

        // The static flag is replaced as a whole, so the change applies to every user of
        // CacheManagerFacade at once.
        CacheManagerFacade.setRWFLAG(rwFlag);
    }

}
