/*
 * Builds the HTML page a WebView uses to show a mail body, and supplies two view helpers: a lazily
 * built nine-patch scroll bar drawable, and calls that put a full-screen view into the window
 * manager or take it out. The page wraps the content with fixed styles, a few layout-measuring
 * functions and timed scripts. Those scripts narrow wide images, may zoom the page out to fit, and
 * report where the content ends through a global webView object. removeFromWindow does nothing for
 * a view without a parent, so it may follow addToWindow any number of times.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.aliedu.R;

import java.util.UUID;

/**
 * Inside the generated page, fixImageScale caps each image at 354px wide (pageWidth 384 minus 30)
 * and fixScale caps it at 379px, scaling a known height by the same ratio, so a 708 by 400 image
 * gets a 200px max height under fixImageScale. If the body is still wider than 384px, fixScale
 * lifts those caps and zooms out by 384 / (scrollWidth + 50). A 718px body gives 0.5, which goes
 * to webView.setScale only when above 0.2 and is written into the viewport as initial and minimum
 * scale, with width 748.
 */
public class MailViewHelper {
    
    /**
     * Delegates straight to buildMailHtml, so both give the same page apart from the nonce, which
     * is random on each call. The page's scripts call log, setScale, saveScrollY,
     * resetContentHeight, setRealContentHeight and setContentHeight on a global webView object,
     * and the first log call runs as soon as the head script runs, so the host has to expose that
     * object before the page loads. In the page's css helper, 'margin-top' becomes 'marginTop' and
     * 'float' resolves through cssProps to cssFloat.
     */
    public static String getMailHtml(String content) {
        // A timer polls every 500 ms and reports the content offsets once readyState is
        // interactive or later, until window.onload stops it. DOMContentLoaded runs fixScale if
        // the document is already complete, otherwise the run-once fixImageScale, then reports
        // offsets. window.onload then works through three delays of 200, 100 and 100 ms, each a
        // setInterval that clears itself on its first tick. It resets the host's content height
        // and runs fixScale when the body exceeds pageWidth by more than 15px. It then pins
        // mailcontent to its scrollHeight when that differs from clientHeight by over 300px, and
        // reports again.
        return buildMailHtml(content);
    }

	/** 将邮件内容包装成一个html */
    public static String buildMailHtml(String content){
    	// Only scripts carrying this page's nonce run, so script in the mail content cannot reach
    	// the native interface.
    	String nonce = UUID.randomUUID().toString();
    	// The mail content is inserted as raw markup in a relatively positioned div, then come a
    	// 20px spacer and the zero-height fillDiv and toolBarFillDiv; a null content becomes the
    	// text null. getContentOffset reports fillDiv's top as the real content height and
    	// toolBarFillDiv's top as the content height. position() adds page scroll to the bounding
    	// box top and subtracts the root border and the element's top margin; both divs sit in
    	// body, so the parent offset is zero, and a box top of 900 with 100 scrolled gives 1000.
    	// The closing script must stay after the divs.
    	return 	"<!DOCTYPE html>" + 
		    			"<html>" + 
		    			"\t<head>" +
		    			"\t<meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-" + nonce + "'\">" +
		    			"\t<meta name='viewport' id='viewport' content='initial-scale=1.0 ,user-scalable=yes, maximum-scale=3.0, minimum-scale=1.0'>" +
		    			"    <meta name='format-detection' content='telephone=no'>" +
		    			"    <style>" +
		    			"        html,body{font-family:helvetica, verdana, san-serif;word-break:break-word;font-size:16px;background-color:white;}" +
		    			"        html,body,p{line-height:1.5;}" +
		    			"        h1, h2, h3, h4 {font-size: 18px; font-weight: normal; margin:0; padding:0;}" +
		    			"        p{margin-bottom:.3em;}" +
		    			"\t\ta {color:#5D7F9E; text-decoration:underline;}" +
		    			"        .mailcontent img{vertical-align: middle;}" +
		    			"\t</style>" +
						"\t<script nonce='" + nonce + "'>" +
						"\t\tvar rroot = /^(?:body|html)$/i;" +
						"\t    var rmsPrefix = /^-ms-/;" +
						"\t    var rdashAlpha = /-([\\da-z])/gi;" + 
						"\t    var core_pnum = /[\\-+]?(?:\\d*\\.|)\\d+(?:[eE][\\-+]?\\d+|)/.source;" +
						"\t    var rnumnonpx = new RegExp('^(' + core_pnum + ')(?!px)[a-z%]+$', 'i');" +
						"\t    var rmargin = /^margin/;" +
						"\t    webView.log('333');" +
						"\t    var fcamelCase = function (all, letter) {" +
						"\t        return (letter + '').toUpperCase();" +
						"\t    };"+
						"\t    webView.log('3144');" +
						"\t    var cssProps = {" +
						"\t        'myfloat': 'cssFloat'" +
						"\t    };"+
						"\t    webView.log('31');" +
						"\t    var cssHooks = {" +
						"\t        " +
						"\t    };"+
						"\t    " +
						"\t    webView.log('44');"+
						"\t    var curCSS = function (elem, name) {" +
						"\t        var ret, width, minWidth, maxWidth," +
						"\t        computed = window.getComputedStyle(elem, null)," +
						"\t        style = elem.style;" +
						"\t        " +
						"\t    if (computed) {" +

						"\t            \tret = computed.getPropertyValue(name) || computed[name];" +

						"\t            \tif (ret === '') {" +
						"\t                ret = style(elem, name);" +
						"\t            }" +

						"\t            \tif (rnumnonpx.test(ret) && rmargin.test(name)) {" +
						"\t                width = style.width;" +
						"\t                minWidth = style.minWidth;" +
						"\t                maxWidth = style.maxWidth;" + 

						"\t\t\t\t\tstyle.minWidth = style.maxWidth = style.width = ret;" +
						"\t                ret = computed.width;" +

						"\t\t\t\t\tstyle.width = width;" +
						"\t                style.minWidth = minWidth;" +
						"\t                style.maxWidth = maxWidth;" +
						"\t            }" +
						"\t        }" +

						"\t        " +
						"\t    return ret;" +
						"\t    };"+
						"\t    webView.log('77');" +
						"\t    var position = function (dom) {" +

						"\t        " +
						"\t        var offsetParent = offsetParentFunc(dom);" +
						"\t        webView.log('offsetParent='+offsetParent);" +
						"\t        " +
						"\t        var offsetobj = offset(dom);" +
						"\t        var parentOffset = rroot.test(offsetParent.nodeName) ? {" +
						"\t            top: 0," +
						"\t            left: 0" +
						"\t        } : offsetParent.offset();" +

						"\t        webView.log(offsetobj);" +
						"\t        " +
						"\t        offsetobj.top -= parseFloat(css(dom, 'marginTop')) || 0;" +
						"\t        offsetobj.left -= parseFloat(css(dom, 'marginLeft')) || 0;" +

						"\t        " +
						"\t        " +
						"\t        parentOffset.top += parseFloat(css(offsetParent, 'borderTopWidth')) || 0;" +
						"\t        parentOffset.left += parseFloat(css(offsetParent, 'borderLeftWidth')) || 0;" +
						"\t        webView.log(offsetobj.top);" +

						"\t        " +
						"\t        return {" +
						"\t            top: offsetobj.top - parentOffset.top," +
						"\t            left: offsetobj.left - parentOffset.left" +
						"\t        };" +
						"\t    };"+
						"\t    webView.log('105:'+position);" +
						"\t    var offset = function (dom) {" +
						"\t        var docElem, body, win, clientTop, clientLeft, scrollTop, scrollLeft," +
						"\t        box = {" +
						"\t            top: 0," +
						"\t            left: 0" +
						"\t        }," +
						"\t        elem = dom," +
						"\t        doc = elem && elem.ownerDocument;" +

						"\t        " +
						"\t        if (!doc) {" +
						"\t            return;" +
						"\t        }" +
						"\t        body = doc.body;" +
						"\t        docElem = doc.documentElement;" +
						"\t        if (typeof elem.getBoundingClientRect !== 'undefined') {" +
						"\t            box = elem.getBoundingClientRect();" +
						"\t        }" +
						"\t        win = window;" +
						"\t        clientTop = docElem.clientTop || body.clientTop || 0;" +
						"\t        clientLeft = docElem.clientLeft || body.clientLeft || 0;" +
						"\t        scrollTop = win.pageYOffset || docElem.scrollTop;" +
						"\t        scrollLeft = win.pageXOffset || docElem.scrollLeft;" +
						"\t        return {" +
						"\t            top: box.top + scrollTop - clientTop," +
						"\t            left: box.left + scrollLeft - clientLeft" +
						"\t        };" +
						"\t    };"+
						"\t    " +
						"\tvar offsetParentFunc = function (dom) {" +
						"\t        var offsetParent = dom.offsetParent || document.body;" +
						"\t        while (offsetParent && (!rroot.test(offsetParent.nodeName) && jQuery.css(offsetParent, 'position') === 'static')) {" +
						"\t            offsetParent = offsetParent.offsetParent;" +
						"\t        }" +
						"\t        return offsetParent || document.body;" +
						"\t    };"+
						"\t    " +
						"\t    var css = function (dom, name) {" +
						"\t        var val, num, hooks," +
						"\t        origName = camelCase(name);" +
						"\t        " +
						"\t        if(origName == 'float'){" +
						"\t            origName = 'myfloat';" +
						"\t        }" +
						"\t        " +
						"\t        name = cssProps[origName] || (cssProps[origName] = vendorPropName(dom.style, origName));" +
				
						"\t        " +
						"\t        " +
						"\t        " +
						"\t        hooks = cssHooks[name] || cssHooks[origName];" +
						"\t        " +
						"\t        " +
						"\t        if (hooks && 'get' in hooks) {" +
						"\t            val = hooks.get(dom, true, extra);" +
						"\t        }" +
						"\t        " +
						"\t        " +
						"\t        if (val === undefined) {" +
						"\t            val = curCSS(dom, name);" +
						"\t        }" +
						"\t        " +
						"\t        if (val === 'normal' && name in cssNormalTransform) {" +
						"\t            val = cssNormalTransform[name];" +
						"\t        }" +
						"\t        " +
						"\t        return val;" +
						"\t    };"+
						"\t    " +
						"\t    var style = function (dom, name) {" +
						"\t        " +
						"\t        if (!dom || dom.nodeType === 3 || dom.nodeType === 8 || !dom.style) {" +
						"\t            return;" +
						"\t        }" +
						"\t        " +
						"\t        " +
						"\t        var ret, type, hooks," +
						"\t        origName = camelCase(name)," +
						"\t        style = dom.style;" +
						"\t        " +
						"\t        if(origName == 'float') {" +
						"\t            origName = 'myfloat';" +
						"\t        }" +
						"\t        " +
						"\t        name = cssProps[origName] || (cssProps[origName] = vendorPropName(style, origName));" +
						"\t        " +
						"\t        hooks = cssHooks[name] || cssHooks[origName];" +
						"\t        " +
						"\t        " +
						"\t        " +
						"\t        if (hooks && 'get' in hooks && (ret = hooks.get(elem, false, null)) !== undefined) {" +
						"\t            return ret;" +
						"\t        }" +
						"\t        " +
						"\t        " +
						"\t        return style[name];" +
						"\t        " +
						"\t    };" +
						"\t    " +
						"\t    " +
						"\t    var vendorPropName = function (style, name) {" +
						"\t        " +
						"\t        " +
						"\t        if (name in style) {" +
						"\t            return name;" +
						"\t        }" +
						"\t        " +
						"\t        " +
						"\t        var capName = name.charAt(0).toUpperCase() + name.slice(1)," +
						"\t        origName = name," +
						"\t        i = cssPrefixes.length;" +
						"\t        " +
						"\t        while (i--) {" +
						"\t            name = cssPrefixes[i] + capName;" +
						"\t            if (name in style) {" +
						"\t                return name;" +
						"\t            }" +
						"\t        }" +
						"\t        " +
						"\t        return origName;" +
						"\t    };" +
						"\t    " +
						"\t    var camelCase = function (string) {" +
						"\t        return string.replace(rmsPrefix, 'ms-').replace(rdashAlpha, fcamelCase);" +
						"\t    };" +
						"\t        " +
						"\t</script>"+


						"\t<script nonce='" + nonce + "'>" +
						"\t\tvar currScale = 1.0;" +
						"\t\tvar viewport = document.getElementById('viewport');" +
						"\t\tif (parseInt(currScale * 10) != 10)  {        " +
						"\t\tviewport.content = 'initial-scale=' + 1.0 + ',width='+(-1.0+30)+' , user-scalable=yes, maximum-scale=2.0' + ', minimum-scale='+1.0;        " +
						"\t}" +
						"\t \t              \t\t\tvar scale, pageWidth = 384.0, hasFixImage = 0," +
				        "        /*_timer = setInterval(function() {" +
				        "        \t\tif (parseInt(currScale * 10) != 10)  {" +
				        "        \t\t\tclearInterval(_timer);" +
				        "        \t\t\treturn;" +
				        "        \t\t}" +
				        "        \t\t\t" +
				        "        if (/loaded|complete|interactive/.test(document.readyState)) {" +
		        		"\t        \t\tfixScale();" +
		        		"\t        \t\tgetContentOffset();" +
		        		"\t        \t\tclearInterval(_timer);" +
		        		"\t        }" +
			        	"        }, 10000),*/" +
				        "                _get_content_height_timer = setInterval(function() {" +
				        "        \t\tif (parseInt(currScale * 10) != 10)  {" +
				        "        \t\t\tclearInterval(_get_content_height_timer);" +
				        "        \t\t\treturn;" +
				        "        \t\t}" +
				        "        \t\t\t" +
				        "        if (/loaded|complete|interactive/.test(document.readyState)) {" +
		        		"\t        \t\tgetContentOffset();" +
		        		"\t        }" +
			        	"        }, 500)," +
				        "                                "+ 	
				        "        fixImageScale = function () {" +
				        "        \t\t if(hasFixImage==0) {" +
				        "        \t\t \thasFixImage = 1;" +
				        "        \t\t } else {" +
				        "        \t\t   return;" +
				        "        \t\t }" +
				        "        \t\t webView.log('fixImageScale');" +
				        "        \t\t var imgs = document.getElementsByTagName('img');" +
		       			"\t\t     for (var i = 0; i < imgs.length; i ++) {" +
		       			"\t            var imageMaxWidth = pageWidth-30;"+
		            	"\t\t        if (imgs[i].style.width || imgs[i].width) {" +
		            	"\t\t            var width = imgs[i].style.width || imgs[i].width," +
		            	"\t\t            height = imgs[i].style.height || imgs[i].height;" +
		            	"\t\t            if(parseInt(height)!=0) {" +
		            	"\t\t            \t\timgs[i].style.maxHeight = (parseInt(height) * imageMaxWidth / parseInt(width)) + 'px';" +
		            	"\t\t        \t\t}"+
		            	"\t\t        }" +
		            	"\t            imgs[i].style.maxWidth = imageMaxWidth + 'px';" +
		        		"\t\t     }"+
				        "        }," + 
				        "                " +
				        "fixScale = function() {" +
		        		"        \t\t\twebView.log('fixScale');"+
				        "\t\t       if (parseInt(currScale * 10) != 10) return;" +
				        "\t\t       webView.log('fixScale');"+
				        "\t\t        var imgs = document.getElementsByTagName('img');" +
		       			"\t\t\t\t\t\tfor (var i = 0; i < imgs.length; i ++) {" +
		       			"\t\t\t            var imageMaxWidth = pageWidth-5;"+
		            	"\t\t\t\t        if (imgs[i].style.width || imgs[i].width) {" +
		            	"\t\t\t\t            var width = imgs[i].style.width || imgs[i].width," +
		            	"\t\t\t\t            height = imgs[i].style.height || imgs[i].height;" +
		            	"\t\t\t\t            if(parseInt(height)!=0) {" +
		            	"\t\t\t\t            \t\timgs[i].style.maxHeight = (parseInt(height) * imageMaxWidth / parseInt(width)) + 'px';" +
		            	"\t\t\t\t        \t\t}"+
		            	"\t\t\t\t        }" +
		            	"\t\t\t            imgs[i].style.maxWidth = imageMaxWidth + 'px';" +
		            	"\t\t\t             webView.log('fixScale'+imgs[i].src);"+
		        		"\t\t\t\t     }"+
		        		"\t\t            " +
				        "\t\t            var screenWidth = pageWidth;" +
				        "\t\t            " +
				        "\t\t            if (document.body.scrollWidth > screenWidth) {" +
				        "\t\t            var viewport = document.getElementById('viewport')," +
				        "\t\t            height;" +
				        "\t\t            webView.log('fixScale document.body.scrollWidth > screenWidth');"+
				        "\t\t            webView.log('fixScale document.body.scrollWidth' + document.body.scrollWidth);"+
				        "\t\t            webView.log('fixScale document.body.clientWidth' + document.body.clientWidth);"+
				        "\t\t            webView.log('fixScale window.screen.width' + window.screen.width); " + 
				        "\t\t            for (var i = 0;i < imgs.length; i ++) {" +
				        "\t\t                imgs[i].style.maxWidth = 'none';" +
				        "\t\t                imgs[i].style.maxHeight = 'none';" +
				        "\t\t                }" +
				        "\t\t                webView.log('fixScale document.body.scrollWidth' + document.body.scrollWidth);"+
				        "\t\t                webView.log('fixScale pageWidth' + pageWidth);"+
				        "\t\t                scale = screenWidth / (document.body.scrollWidth+50);" +
				        "\t\t                if (scale > .2) {" +
				        "\t\t                \t\twebView.setScale(scale , document.body.scrollWidth);" +
				        "\t\t                }" +
				        "\t\t               \tviewport.content = 'initial-scale=' + scale + ',width='+(document.body.scrollWidth+30)+' , user-scalable=yes, maximum-scale=2.0' + ', minimum-scale='+scale;" +
				        "\t\t               \twebView.saveScrollY();" + 
				        "\t\t               \t/*webView.restoreScrollY();*/" +
				        "\t\t                }" +
		        		"\t\t                " +
				        "\t\t                var thtimeout;" +
				        "\t\t                var imgs = Array.prototype.slice.call(imgs,0);" +
				        "\t\t                imgs.forEach(function(img){" +
				        "\t\t                img.addEventListener('touchstart', function(e){" +
				        "\t\t                if (e.touches && e.touches.length > 1) {" +
				        "\t\t                clearTimeout(thtimeout);" +
				        "\t\t                return;" +
				        "\t\t                }" +
				        "\t\t                var touch = e.targetTouches ? e.targetTouches[0] : e;" +
				        "\t\t                thtimeout = setTimeout(function(){" +
				        "\t\t                \t" +
				        "\t\t                }, 1000);" +
				        "\t\t                }, false);" +
				        "\t\t                img.addEventListener('touchmove', function(e) {" +
				        "\t\t                clearTimeout(thtimeout);" +
				        "\t\t                }, false);" +
				        "\t\t                img.addEventListener('touchend', function(e) {" +
				        "\t\t                clearTimeout(thtimeout);" +
				        "\t\t                }, false);" +
				        "\t\t                })" +
		        		"\t\t        };"+
		        		"\t\t        " + 
				        "\t\twindow.onload = function() {" +
				        "                \t\t/*clearInterval(_timer);*/" +
				        "\t\t            clearInterval(_get_content_height_timer);" +
				        "\t\t            var  onload_delate_timer = setInterval(function() {" +
				        "\t\t            \t\tclearInterval(onload_delate_timer);" +
				        "\t\t            \twebView.resetContentHeight();" +
		 				"\t\t\t            webView.log('onloadonloadonloadonloadonloadonload');"+
							        "\t\t                webView.log('onload  document.body.scrollWidth' + document.body.scrollWidth);" +
							        "\t\t                webView.log('onload  document.body.clientWidth' + document.body.clientWidth);" +
							        "\t\t                webView.log('onload  pageWidth' + pageWidth);" +
				        "\t\t                if (document.body.scrollWidth - pageWidth > 15) {" +
				        "\t\t                \t\tif (parseInt(currScale * 10) == 10)  {" +
		        		"\t\t\t        \t\t\t\tfixScale();" +
				        "\t\t\t        \t\t\t}" +
				        "\t\t                }" +
				        "\t\t              \t\t/*var mailcontent = document.getElementById('mailcontent');" +
				        "\t\t                \tmailcontent.style.maxWidth = pageWidth+'px';*/" +
				        "\t\t                \tvar setmainheight_delate_timer = setInterval(function() {" +
				        "\t\t               \t\tclearInterval(setmainheight_delate_timer);" +
				        "\t\t               \t\tvar main = document.getElementById('mailcontent');" +
				        "\t\t               \t\tif ((main.scrollHeight - main.clientHeight)>300||(main.scrollHeight - main.clientHeight)<-300)" +
				        "\t\t           \t   \t\t{" +
				        "\t\t           \t   \t\t\tmain.style.height = main.scrollHeight + 'px';" +
				        "\t\t           \t   \t\t}" +	
				        "\t\t           \t   \t\twebView.log('main.scrollHeight' + main.scrollHeight + 'main.clientHeight' + main.clientHeight);" +							                
				        "\t\t           \t   \t\t\tvar resetcontent_delate_timer = setInterval(function() {" +
				        "\t\t\t           \t \t\tclearInterval(resetcontent_delate_timer);" +
				        "\t\t\t           \t \t\twebView.resetContentHeight();" +
				        "\t\t\t               \t\tgetContentOffset();" +
				        "\t\t\t\t\t           \t \t},100);" +
				        "\t\t\t\t                },100);  " +
				  
				        "\t\t\t        }, 200);" +
				        "                };" +
						"                     document.addEventListener( 'DOMContentLoaded', function(){" +
								"                \t\twebView.log('document.onreadystatechange=='+document.readyState);"+ 
			                	"                 \t\tif (parseInt(currScale * 10) != 10)  {" +
			        	        "\t\t        \t\t\treturn;" +
			        	        "\t\t        \t\t}" +
								"\t\t\t\t\tif(document.readyState=='complete'){" +
								"\t\t\t\t\t\tfixScale();" +
								"\t\t\t\t\t} else {" +
								"\t\t\t\t\t\tfixImageScale();" +
								"\t\t\t\t\t\t/*fixScale();*/" +
								"\t\t\t\t\t}" +
								"\t\t\t\t\tgetContentOffset();" +
								"\t\t\t\t});" +
						"\t\t\t\tvar setBarFillDivHeight = function(fillDivHeight,toolBarHeight){" +
						"\t\t\t\t\tvar fillDiv = document.getElementById('fillDiv');" +
						"\t\t\t        fillDiv.style.height = fillDivHeight +'px';" +
						"\t\t\t        var toolBarFillDiv = document.getElementById('toolBarFillDiv');" +
						"\t\t\t        toolBarFillDiv.style.height = toolBarHeight +'px';"+
						"\t\t\t        webView.log('setBarFillDivHeight fillDivHeight='+fillDivHeight+'toolBarHeight='+toolBarHeight);"+
						"\t\t\t    };"+
						"\t\t\t\tvar getContentOffset = function() {"+
						"\t\t\t\t\t/*main.style.height = main.scrollHeight+'px';*/" +
						"\t\t\t\t\tvar fillDiv = document.getElementById('fillDiv');" +
						"\t\t\t\t\tvar toolBarFillDiv = document.getElementById('toolBarFillDiv');" +
						"\t\t\t\t\twebView.setRealContentHeight(position(fillDiv).top);" +
						"\t\t\t\t\twebView.setContentHeight(position(toolBarFillDiv).top);" +
						"\t\t\t\t\twebView.log('getContentOffset'+position(toolBarFillDiv).top+'getRealContentOffset'+position(fillDiv).top);"+
				        "\t                /*webView.log('getContentOffsetdocument.body.offsetHeight'+document.body.offsetHeight);" +
				        "\t                webView.log('getContentOffsetdocument.body.clientHeight'+document.body.clientHeight);*/"+
						"\t\t\t\t};" +
						"\t</script>"+
		    			"\t</head>" +
		    			"\t<body> <div class='mailcontent' id='mailcontent' style='position:relative;'>            " +           	
		    			content +
		    			"</div> <div style='width:30px;height:20px;color:#0ff;background:#FFFFFF;'></div>" +
		    			"        <div style='width:30px;height:0px;color:#0ff;background:#FFFFFF;' id='fillDiv'></div>"+
		    			"        <div style='width:30px;height:0px;color:#666;background:#FFFFFF;' id='toolBarFillDiv'></div>" +
		    			"     </body>" +
		    			"     <script nonce='" + nonce + "'>" + 
		    			"     \tgetContentOffset();"+
						"     \twebView.log('getContentOff html bottom');"+
						"\t </script>"+
		    			"</html>";
    }
    
    /**
     * Stays set once getScrollBarDrawable builds it; the same instance goes to every caller, so
     * bounds, alpha or other state one view sets on it is seen by all others.
     */
    private static NinePatchDrawable scrollBarDrawable = null;

    /**
     * Decodes the scroll_bar image only on the first call; later calls ignore their context and
     * return the drawable built from the first caller's resources.
     */
    public static Drawable getScrollBarDrawable(Context context) {
        // Null only before the first call, and nothing resets it, so the resource is never
        // reloaded afterwards.
        if (null == scrollBarDrawable) {
            // The nine-patch constructor below needs both the raw bitmap and its chunk, which is
            // why the resource is decoded to a Bitmap here.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.scroll_bar);
            // getNinePatchChunk returns null when the decoded image carries no nine-patch data;
            // the empty Rect gives zero padding and the source name is left null.
            scrollBarDrawable = new NinePatchDrawable(context.getResources(), bmp, bmp.getNinePatchChunk(),
                    new Rect(), null);
        }
        return scrollBarDrawable;
    }

    /**
     * Looks up the window manager through the application context rather than the given context,
     * so the added window is not tied to the caller's activity.
     */
    public static void addToWindow(Context context, View view) {
        WindowManager winManager = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        // A fresh LayoutParams has no flags set, so the window takes focus and touch input; only
        // type, size and position change from the defaults.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system window type above ordinary app windows; adding it needs the system alert window
        // permission, without which addView throws.
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // Both dimensions match the screen, so the view covers everything beneath it until
        // removeFromWindow takes it away.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // x and y are offsets from the gravity anchor; zero keeps the full-screen window at the
        // origin.
        params.x = 0;
        params.y = 0;

        // Adding a view that is already in the window manager throws, so each view is added once
        // until it has been removed.
        winManager.addView(view, params);
    }

    /**
     * Does nothing for a null view or one without a parent, so it can be called whether or not the
     * view was added or has already been removed.
     */
    public static void removeFromWindow(Context context, View view) {
        // A view added to the window manager gets a parent and removeView clears it, so a second
        // call falls through this test.
        if (view != null && view.getParent() != null) {
            // Mirrors the lookup in addToWindow so the removal goes through the same
            // application-level window manager.
            WindowManager winManager = (WindowManager) context.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            winManager.removeView(view);
        }
    }
}
