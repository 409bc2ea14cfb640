/*
 * Connects a JavaScript-enabled WebView to the localization layer. attachToJS registers one bridge
 * instance as window.SydalioNative and a shared logger as window.ALLog, then tags the view so
 * later calls skip it. Page script calls the @JavascriptInterface methods to fetch localized
 * strings from OverlayController, choosing plural rules by name. It also starts group updates,
 * whose completion is routed back to a JavaScript callback stored under a per-call id. loadScript
 * injects the page-side library, which scans the DOM for sydalio-* attributes and replaces text
 * and placeholders with localized values.
 */
package com.sydalio.android;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
final class WebViewBridge {
    /**
     * Values stored under the R.id.SYDALIO_LOCALIZE tag. Either value makes attachToJS return
     * early, and attachToJS itself stores INIT_DONE after attaching.
     */
    public static final int SYDALIO_LOCALIZE_IGNORE    = 0;
    public static final int SYDALIO_LOCALIZE_INIT_DONE = 1;
    /**
     * The WebView this bridge was registered on; update callbacks and loadScript run their script
     * in it.
     */
    WebView webView;
    /**
     * One stateless logger instance, shared by every attached WebView.
     */
    private static final JsLogBridge jsLogger = new JsLogBridge();

    private WebViewBridge(WebView webView) {
        this.webView = webView;
    }

    static void attachToJS(WebView webView) {
        SydalioLogger.verbose("attachToJS called");
        //check if javascript enabled
        if (!webView.getSettings().getJavaScriptEnabled()) {
            // The view is left untagged here, so a later call can still attach once JavaScript has
            // been enabled.
            SydalioLogger.debug("attachToWebView not attaching");
            return;
        };

        // When present, the tag must be an Integer because it is cast before comparison. Any value
        // other than the two constants lets attaching go ahead.
        Object localizeSetting = webView.getTag(R.id.SYDALIO_LOCALIZE);
        if( localizeSetting != null ) {
            Integer value = (Integer) localizeSetting;
            if (value == SYDALIO_LOCALIZE_IGNORE || value == SYDALIO_LOCALIZE_INIT_DONE) {
                return;
            }
        }

        SydalioLogger.debug("attachToWebView attaching now");
        SydalioLogger.debug("Found webView with JS enabled, attaching bridge webView class : %s with appTag %s",webView.getClass().getSimpleName(), localizeSetting);

        WebViewBridge bridge = new WebViewBridge(webView);
        // Page script reaches these objects as window.SydalioNative and window.ALLog.
        webView.addJavascriptInterface(bridge,"SydalioNative");
        webView.addJavascriptInterface(jsLogger,"ALLog");
        SydalioLogger.debug("Webview url : %s ; originalUrl : %s",webView.getUrl(),webView.getOriginalUrl());
        // Objects added with addJavascriptInterface become visible only after the next page load,
        // so a view already showing a page is reloaded. A view with no URL yet picks them up on
        // its first load.
        if(webView.getUrl() != null) {
            webView.reload();
        }

        // Tagging makes repeated calls for the same view return early instead of adding the
        // interfaces again and reloading.
        webView.setTag(R.id.SYDALIO_LOCALIZE,SYDALIO_LOCALIZE_INIT_DONE);
    }

    /**
     * Builds a map of argument names to values. With "json" (any case) the input must be a JSON
     * object whose values are read as strings. Otherwise the input is split on any character of
     * the separator, and each token is trimmed and keyed by its position as "0", "1" and so on.
     * For example, "Ann, 3" with "," gives {"0":"Ann","1":"3"}. A null separator yields an empty
     * map.
     */
    private static Map<String,String> parseArgs(String rawArgs, String separator){
        final Map<String,String> args = new HashMap<String, String>();

        if ( separator != null) {
            if (separator.equalsIgnoreCase("json")) {
                try{
                    JSONObject obj = new JSONObject(rawArgs);
                    @SuppressWarnings("unchecked") Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        args.put(key, obj.getString(key));
                    }
                } catch (JSONException e) {
                    // On malformed JSON the error is logged and the entries read so far, possibly
                    // none, are returned. The exception passed last is used only for its stack
                    // trace.
                    SydalioLogger.error("Error 174 - Could not parse JSON args %s. %s", rawArgs, e.getLocalizedMessage(),e);
                }

            } else {
                // StringTokenizer treats the separator as a set of delimiter characters and skips
                // empty tokens, so "a,,b" gives two entries keyed "0" and "1".
                StringTokenizer tokens = new StringTokenizer(rawArgs,separator);
                int i = 0;
                while (tokens.hasMoreTokens()) {
                    String str = tokens.nextToken().trim();
                    args.put(Integer.toString(i), str);
                    i++;
                }
            }
        }

        return args;
    }

    @JavascriptInterface
    public final String getString(String key, String defaultValue) {
        return OverlayController.getInstance().getEntryValue(key,defaultValue);
    }

    @JavascriptInterface
    public final String getStringWithArguments(String key, String raw_args, String args_separator, String defaultValue) {
        // Arguments are parsed again on every call, so parseArgs' rules apply here, including
        // "json".
        Map<String,String> args = parseArgs(raw_args,args_separator);
        return OverlayController.getInstance().getEntryValueWithArgs(key,defaultValue,args);
    }

    /**
     * The rule must be one of the names in pluralRuleNames, such as a value returned by
     * getPluralRuleForQuantity. Matching is exact and case-sensitive.
     */
    @JavascriptInterface
    public final String getStringWithArgumentsAndPluralRule(String key, String raw_args, String args_separator, String rule, String defaultValue) {
        Sydalio.PluralRule pluralRule = Sydalio.PluralRule.Other;
        boolean found = false;
        // Linear search over the name map. rule must not be null, and the injected script calls
        // this only with a truthy rule.
        for(Map.Entry<Sydalio.PluralRule, String> en : OverlayController.getInstance().pluralRuleNames.entrySet()) {
            if(rule.equals(en.getValue()))
            {
                pluralRule = en.getKey();
                found = true;
                break;
            }
        };
        if(found) {
            Map<String, String> args = parseArgs(raw_args, args_separator);
            return OverlayController.getInstance().getEntryValueWithArgsAndRule(key, defaultValue, pluralRule, args);
        }
        // An unknown rule name is logged, and the lookup falls back to the plural-free variant
        // with the same arguments and default.
        SydalioLogger.error("Error 175 - Invalid PluralRule: %s.", rule);
        return getStringWithArguments(key, raw_args, args_separator, defaultValue);
    }

    @JavascriptInterface
    public final String getPluralRuleForQuantity(int quantity) {
        // Returns the name of the quantity's rule, which is the form page script passes back as
        // the rule argument. The result is null when the map has no name for that rule.
        Sydalio.PluralRule pluralRule = Sydalio.getPluralRuleForQuantity(quantity);
        return OverlayController.getInstance().pluralRuleNames.get(pluralRule);
    }

    /**
     * Reports an update result to page script by calling SydalioUpdateGroupsFinished from the
     * injected library. That function invokes the callback stored under callbackId and then
     * deletes it.
     */
    final class UpdateGroupsFinishedRunnable implements Runnable {
        WebView webView;
        String callbackId;
        boolean success;

        UpdateGroupsFinishedRunnable(WebView webView,String callbackId, boolean success) {
            this.webView = webView;
            this.callbackId = callbackId;
            this.success = success;
        }

        @Override
        public final void run() {
            String strSuccess = "false";
            if(success)
                strSuccess = "true";

            // JSONObject.quote turns the id into a quoted, escaped JavaScript string literal, and
            // each % is then written as %25. The percent-decoding of the javascript: URL turns it
            // back into %, so it is not misread as an escape. For example, id a%b appears as
            // "a%25b" in the URL and "a%b" in the script.
            webView.loadUrl("javascript:SydalioUpdateGroupsFinished("+JSONObject.quote(callbackId).replace("%", "%25")+", "+strSuccess+")");
        }
    }

    /**
     * Receives the end of Sydalio.update and switches to the view's UI thread through post,
     * because loadUrl must be called on that thread.
     */
    final class UpdateGroupsCallback implements SydalioCallback {
        WebView webView;
        String callbackId;

        UpdateGroupsCallback(WebView webView,String callbackId) {
            this.webView = webView;
            this.callbackId = callbackId;
        }

        @Override
        public final void onLocalizeFinished(boolean success) {
            webView.post(new UpdateGroupsFinishedRunnable(webView,callbackId, success));
        }
    }

    /**
     * Group names are split on any character of group_separator, but versions are always split on
     * commas. Both lists are trimmed, kept in input order and passed to Sydalio.update, whose
     * result reaches page script through UpdateGroupsCallback.
     */
    @JavascriptInterface
    public final void updateGroups(String group_raw, String groupversion_raw, String group_separator, String callbackId) {
        List<String> group_list = new ArrayList<String>();
        StringTokenizer g_tokens = new StringTokenizer(group_raw,group_separator);
        while (g_tokens.hasMoreTokens()) {
            String str = g_tokens.nextToken().trim();
            group_list.add(str);
        }

        List<String> version_list = new ArrayList<String>();
        StringTokenizer v_tokens = new StringTokenizer(groupversion_raw,",");
        while (v_tokens.hasMoreTokens()) {
            String str = v_tokens.nextToken().trim();
            version_list.add(str);
        }

        Sydalio.update(group_list,version_list, new UpdateGroupsCallback(webView, callbackId));
    }

    /**
     * Injects the page-side library into the current page. JavascriptInterface methods are called
     * on a WebView background thread, so the loadUrl call is posted to OverlayController's handler
     * rather than run on the calling thread.
     */
    @JavascriptInterface
    public final void loadScript() {
        OverlayController.getInstance().handler.post(new Runnable() {
            // The script's Sydalio.getString chooses the native call. With a rule it calls
            // getStringWithArgumentsAndPluralRule, passing the given separator, or ',' when
            // arguments exist but no separator does. With only arguments it calls
            // getStringWithArguments, again defaulting to ','. Otherwise it calls getString. For
            // example, rule "one", raw_args "3" and no separator send ','. getPluralString and
            // getQuantityString work the same way with a null default, and getQuantityString first
            // turns the quantity into a rule name.
            @Override
            public final void run() {
                // Sydalio.updatePage collects elements carrying sydalio-text or
                // sydalio-placeholder under the given element, or in the whole document. It looks
                // up each key with the element's sydalio-args, sydalio-args-separator and
                // sydalio-plural-rule, using the element's current innerHTML as the default.
                // Without a rule, a nonzero sydalio-plural-quantity is converted through
                // getPluralRuleForQuantity. A non-empty result replaces innerHTML for text. For
                // placeholders it sets the attribute named after the first "-", so
                // sydalio-placeholder sets placeholder.
                SydalioLogger.debug("JS interface loadScript executing...");
                // Once the document is ready, the script translates the whole page and sets
                // Sydalio.initialized, which the guard checks. Because updateTextOnPageChange is
                // true, it also retranslates each node inserted later through DOMNodeInserted.
                // Sydalio.updateGroups stores the callback in SydalioNative.callbacks under
                // "updateGroupsCallback-" plus a random hex id, then calls the native updateGroups
                // with ',' as the group separator.
                webView.loadUrl(""+
                        "javascript:'use strict';"+
                        "function DOMManipulator() {}"+
                        "function isRdyALLog() {return typeof window.ALLog != 'undefined'}"+
                        "function isRdySydalioNative() {return typeof window.SydalioNative != 'undefined';}"+
                        "function Sydalio() {}"+
                        "function SydalioUpdateGroupsFinished(callId, result) {"+
                        "    if (!isRdySydalioNative()) {console.error('SydalioUpdateGroupsFinished : interface not ready');return;}"+
                        "    SydalioNative.callbacks[callId](result);"+
                        "    delete SydalioNative.callbacks[callId];"+
                        "}"+
                        "DOMManipulator.findAllByAttributes=function (attrs, elem) {"+
                        "    elem = elem;"+
                        "    var allElements = [];"+
                        "    var elements = {};"+
                        "    attrs.forEach(function (attr) {elements[attr] = [];});"+
                        "    var processElements = function (allElements) {"+
                        "        attrs.forEach(function (attr) {"+
                        "            if (allElements.getAttribute(attr) !== null) {"+
                        "                elements[attr].push(allElements);"+
                        "            }"+
                        "        });"+
                        "    };"+
                        "    if (typeof document.querySelectorAll == 'function') {"+
                        "        var selectorStrings = [];"+
                        "        attrs.forEach(function (attr) {"+
                        "            selectorStrings.push('[' + attr + ']');"+
                        "            if (elem && elem.getAttribute && elem.getAttribute(attr) !== null) {"+
                        "                elements[attr].push(elem);"+
                        "            }"+
                        "        });"+
                        "        if (elem) {"+
                        "            if (elem.querySelectorAll) {allElements = elem.querySelectorAll(selectorStrings.toString());}"+
                        "        }  else {allElements = document.querySelectorAll(selectorStrings.toString());}"+
                        "        for (var i = 0; i < allElements.length; i++) {processElements(allElements[i]);}"+
                        "    } else {"+
                        "        if (elem) {allElements = elem.getElementsByTagName('*');"+
                        "        processElements(elem);"+
                        "        } else  {allElements = document.getElementsByTagName('*');}"+
                        "        for (var i = 0; i < allElements.length; i++) {processElements(allElements[i]);}"+
                        "    }"+
                        "    return elements;};"+
                        "DOMManipulator.setTextOfElement = function (el, str) {"+
                        "    if (el) {var txtNode = el;txtNode.innerHTML = str;}};"+
                        "DOMManipulator.setAttributeOfElement = function (el, attributeStr, str) {"+
                        "    var attr = attributeStr.slice(attributeStr.indexOf(\"-\") + 1, attributeStr.length);"+
                        "    el.setAttribute(attr, str);};"+
                        "DOMManipulator.onDocumentReady = (function () {"+
                        "    var isReady = false;"+
                        "    var ready = function (fn) {"+
                        "        var complete = function () {"+
                        "            if (isReady) {return;}"+
                        "            isReady = true;"+
                        "            return fn();"+
                        "        };"+
                        "        function doScrollCheck() {"+
                        "            if (isReady) {return;}"+
                        ""+
                        "            try {"+
                        "                document.documentElement.doScroll('left');"+
                        "            } catch (e) {"+
                        "                setTimeout(doScrollCheck, 1);"+
                        "                return;}"+
                        "            return complete();"+
                        "        }"+
                        ""+
                        "        if (document.readyState === 'complete') {"+
                        "            return complete();"+
                        "        }"+
                        "        if (document.addEventListener) {"+
                        "            document.addEventListener('DOMContentLoaded', complete, false);"+
                        "            window.addEventListener('load', complete, false);"+
                        "        }"+
                        "        else if (document.attachEvent) {"+
                        "            document.attachEvent('onreadystatechange', complete);"+
                        "            window.attachEvent('onload', complete);"+
                        "            var top = false;"+
                        "            try {"+
                        "                top = window.frameElement === null;"+
                        "            }"+
                        "            catch (e) {}"+
                        "            if (document.documentElement.doScroll && top) {"+
                        "                return doScrollCheck();"+
                        "            }"+
                        "        }"+
                        "    };"+
                        "    return ready;"+
                        "})();"+
                        "console.log('loading sydalio native JS');"+
                        "Sydalio.attributes = ['sydalio-text', 'sydalio-placeholder'];"+
                        "Sydalio.updateTextOnPageChange = true;"+
                        "Sydalio.updatePage = function (el) {"+
                        "    if (isRdyALLog()) {ALLog.debug('translating html content.');}"+
                        ""+
                        "    if (!isRdySydalioNative()) {"+
                        "        console.error('Sydalio.updatePage : interface not ready');"+
                        "        return;}"+
                        ""+
                        "    var allElements = DOMManipulator.findAllByAttributes(Sydalio.attributes, el);"+
                        "    Sydalio.attributes.forEach(function (attr) {"+
                        "        allElements[attr].forEach(function (innerElement) {"+
                        "           var key = innerElement.getAttribute(attr);"+
                        "           var defaultValue = innerElement.innerHTML;"+
                        "           var rawArgs = innerElement.getAttribute('sydalio-args');"+
                        "           var argsSeparator = innerElement.getAttribute('sydalio-args-separator');"+
                        "           var pluralRule = innerElement.getAttribute('sydalio-plural-rule');"+
                        "           if ( !pluralRule ) {"+
                        "                var pluralQuantity = parseInt(innerElement.getAttribute('sydalio-plural-quantity'), 10);"+
                        "                if ( pluralQuantity && pluralQuantity !== 0 ) {"+
                        "                    pluralRule = SydalioNative.getPluralRuleForQuantity(pluralQuantity);"+
                        "                }"+
                        "           }"+
                        "           if (key !== null) {"+
                        "               var value = Sydalio.getString(key, rawArgs, argsSeparator, pluralRule, defaultValue);"+
                        "               if (value) {"+
                        "                   switch (attr) {"+
                        "                       case 'sydalio-text':"+
                        "                       DOMManipulator.setTextOfElement(innerElement, value);"+
                        "                       break;"+
                        "                       case 'sydalio-placeholder':"+
                        "                       DOMManipulator.setAttributeOfElement(innerElement, attr, value);"+
                        "                       break;"+
                        "                       default:"+
                        "                       break;"+
                        "                   }}}"+
                        "        });"+
                        "    });"+
                        "};"+
                        "Sydalio.guid = (function() {"+
                        "function s4(isGuid) {"+
                        "    var p = (Math.random().toString(16)+\"000000000\").substr(2,8);"+
                        "    return isGuid ? \"-\" + p.substr(0,4) + \"-\" + p.substr(4,4) : p ;"+
                        "}"+
                        "return function () {return s4() + s4(true) + s4(true) + s4();};"+
                        "})();"+
                        "Sydalio.updateGroups = function(group, groupversion, callback) {"+
                        "    if (!isRdySydalioNative()) {"+
                        "       console.error('Sydalio.updateGroups : interface not ready');"+
                        "       return;}"+
                        ""+
                        "    if (isRdyALLog()) {ALLog.debug('updateGroups');}"+
                        ""+
                        "    var callbackId = 'updateGroupsCallback-'+Sydalio.guid();"+
                        "    var separator = ',';"+
                        ""+
                        "    if (typeof SydalioNative.callbacks === 'undefined' || SydalioNative.callbacks === null) {"+
                        "        SydalioNative.callbacks = {};"+
                        "    }"+
                        "    SydalioNative.callbacks[callbackId] = callback;"+
                        "    return SydalioNative.updateGroups(group, groupversion, separator, callbackId);"+
                        "};"+
                        ""+
                        "Sydalio.getString = function(key, raw_args, args_separator, rule, defaultValue) {"+
                        "    ALLog.debug('get String defaultValue : '+defaultValue);"+
                        "    if (!isRdySydalioNative()) {"+
                        "       console.error('Sydalio.getString : interface not ready');"+
                        "       return '';}"+
                        ""+
                        "    if (rule) {"+
                        "       var val;"+
                        "       if (!raw_args || (typeof args_separator != 'undefined' && args_separator !== null)) val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,args_separator,rule,defaultValue);"+
                        "       else val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,',',rule,defaultValue);"+
                        "       return val;"+
                        "    } else if ( raw_args ) {"+
                        "       var val;"+
                        "       if ((typeof args_separator == 'undefined' || args_separator === null)) val = SydalioNative.getStringWithArguments(key,raw_args,',',defaultValue);"+
                        "       else val = SydalioNative.getStringWithArguments(key,raw_args,args_separator,defaultValue);"+
                        "       return val;"+
                        "    } else {"+
                        "        var val = SydalioNative.getString(key, defaultValue);"+
                        "        return val;"+
                        "    }"+
                        "};"+
                        ""+
                        "Sydalio.getPluralString = function(key, rule, raw_args, args_separator) {"+
                        "    if (!isRdySydalioNative()) {"+
                        "       console.error('Sydalio.getPluralString : interface not ready');"+
                        "       return '';}"+
                        ""+
                        "    if (rule) {"+
                        "       var val;"+
                        "       if (!raw_args || (typeof args_separator != 'undefined' && args_separator !== null)) val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,args_separator,rule,null);"+
                        "       else val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,',',rule,null);"+
                        "       return val;"+
                        "    } else if ( raw_args ) {"+
                        "       var val;"+
                        "       if ((typeof args_separator == 'undefined' || args_separator === null)) val = SydalioNative.getStringWithArguments(key,raw_args,',',null);"+
                        "       else val = SydalioNative.getStringWithArguments(key,raw_args,args_separator,null);"+
                        "       return val;"+
                        "    } else {"+
                        "        var val = SydalioNative.getString(key,null);"+
                        "        return val;"+
                        "    }"+
                        "};"+
                        ""+
                        "Sydalio.getQuantityString = function(key, quantity, raw_args, args_separator) {"+
                        "    if (!isRdySydalioNative()) {"+
                        "       console.error('Sydalio.getQuantityString : interface not ready');"+
                        "       return '';}"+
                        ""+
                        "    if (typeof quantity !== 'undefined' && quantity !== null) {"+
                        "       var rule = SydalioNative.getPluralRuleForQuantity(quantity);"+
                        "       var val;"+
                        "       if (!raw_args || (typeof args_separator != 'undefined' && args_separator !== null)) val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,args_separator,rule,null);"+
                        "       else val = SydalioNative.getStringWithArgumentsAndPluralRule(key,raw_args,',',rule,null);"+
                        "       return val;"+
                        "    } else if ( raw_args ) {"+
                        "       var val;"+
                        "       if ((typeof args_separator == 'undefined' || args_separator === null)) val = SydalioNative.getStringWithArguments(key,raw_args,',',null);"+
                        "       else val = SydalioNative.getStringWithArguments(key,raw_args,args_separator,null);"+
                        "       return val;"+
                        "    } else {"+
                        "        var val = SydalioNative.getString(key,null);"+
                        "        return val;"+
                        "    }"+
                        "};"+
                        "if ( !Sydalio.initialized ) {"+
                        "    DOMManipulator.onDocumentReady(function () {"+
                        "        if (isRdyALLog()) {ALLog.debug('onDocumentReady executing..');}"+
                        "        Sydalio.updatePage();"+
                        "        if (Sydalio.updateTextOnPageChange) {document.addEventListener('DOMNodeInserted', function (evt) {Sydalio.updatePage(evt.target);});}"+
                        "        Sydalio.initialized = true;"+
                        "    });"+
                        "}"
                );
            }});
    }

    /**
     * Exposed to page script as window.ALLog. Each method forwards a page message to SydalioLogger
     * at the matching level with a "JS: " prefix, so the Java-side level filter applies to script
     * logging too. The message is passed as an argument, not as the format, so any % signs in it
     * are never read as format specifiers.
     */
    private static final class JsLogBridge {
        @JavascriptInterface
        public final void Assert(String message) {
            SydalioLogger.logAssert("JS: %s", message);
        }

        @JavascriptInterface
        public final void debug(String message) {
            SydalioLogger.debug("JS: %s", message);
        }

        @JavascriptInterface
        public final void error(String message) {
            SydalioLogger.error("Error 176 - JS: %s", message);
        }

        @JavascriptInterface
        public final void info(String message) {
            SydalioLogger.info("JS: %s", message);
        }

        @JavascriptInterface
        public final void verbose(String message) {
            SydalioLogger.verbose("JS: %s", message);
        }

        @JavascriptInterface
        public final void warn(String message) {
            SydalioLogger.warn("JS: %s", message);
        }
    }
}
