/*
 * Builds an ordered list of help sections. First comes a section of links to the user's files,
 * then one for user-supplied HTML, each only when UserData has content, then one section per
 * header found in the given HTML. Each parsed section pairs a header block with the body text that
 * follows it up to the next header.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.UserData;

import android.content.Context;

import java.util.ArrayList;

public class AppInfo extends ArrayList<AppInfoSection> {

    public AppInfo(String html) {

        Context context = AppBase.context();

        String docHeader = "div";
        String docHeaderClass = "divHeader";
        String docFooterTag = "</div>";

        UserData.UserFiles userFiles = UserData.loadFiles();
        if (userFiles != null && userFiles.hasFiles()) {
            String htmlButton;
            String buttonHtml = "<br/><br/><div style=\"width:100%;\"><table style=\"margin:auto;\" cellspacing=\"10\" cellpadding=\"0\">";
            for(UserData.UserFile userFile : userFiles) {
                // Only files that exist get a link, but the section is still added when none
                // exist, which leaves an empty table.
                if (userFile.getFile().exists()) {
                    htmlButton = "file://" + userFile.getFile().getAbsolutePath();
                    buttonHtml += "<tr><td class=\"pdfButton\"><a href=\"" + htmlButton + "\"><span>" + userFile.getName() + "</span></a></td></tr>";
                }
            }
            buttonHtml += "</table></div>";
            AppInfoSection appInfoSection = new AppInfoSection(context.getString(R.string.label_files), "user_files");
            appInfoSection.setHtml(buttonHtml);
            super.add(appInfoSection);
        }

        String userHtml = UserData.loadHtml();
        if (userHtml != null && userHtml.length() > 0) {
            AppInfoSection appInfoSection = new AppInfoSection(context.getString(R.string.label_user_info), "user_data");
            appInfoSection.setHtml(userHtml);
            super.add(appInfoSection);
        }

        // Without HTML, the user sections, if any, are the whole result.
        if (html == null || html.length() == 0) {
            return;
        }

        int pos1;
        int pos2;
        int footerTagLength = docFooterTag.length();
        String docHeaderAbsolute = "<" + docHeader + " class=\"" + docHeaderClass + "\"";
        String docFooterAbsolute = docFooterTag;

        AppInfoSection appInfoSection;
        pos1 = html.indexOf(docHeaderAbsolute);
        // Each pass cuts the header from the start of the remaining text through the first </div>.
        // A header must therefore hold no nested </div>, and any text before the first header
        // joins that first header. E.g. <div class="divHeader">A</div><p>x</p><div
        // class="divHeader">B</div><p>y</p> gives the headers for A and B with the bodies <p>x</p>
        // and <p>y</p>.
        while (pos1 >= 0) {
            // header
            pos2 = html.indexOf(docFooterAbsolute);
            if (pos2 < 0) {
                // With no closing tag the parse stops, and the sections added so far are kept.
                return; // error
            }
            pos2 += footerTagLength;
            String htmlHeader = html.substring(0, pos2);
            html = html.substring(pos2);
            // body
            appInfoSection = new AppInfoSection(htmlHeader);
            super.add(appInfoSection);
            pos1 = html.indexOf(docHeaderAbsolute);
            if (pos1 < 0) {
                // end of file
                appInfoSection.setHtml(html);
            } else {
                // next section
                appInfoSection.setHtml(html.substring(0, pos1));
                html = html.substring(pos1);
            }
        }
    }

}
