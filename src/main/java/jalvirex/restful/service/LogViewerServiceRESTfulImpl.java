/*
 * Serves the job work directory over HTTP as a browsable tree. A GET with any sub-path is resolved
 * against the configured job work root. A directory comes back as an HTML table of its entries,
 * directories before files and newest first within each group, plus a parent link. A regular file
 * is streamed back as plain text or raw bytes, depending on its extension. Links are built from
 * the configured log URL, and all names and URLs placed into the HTML go through escapeHtml.
 */
package jalvirex.restful.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import jalvirex.exception.JalvirexException;
import jalvirex.util.Config;
import jalvirex.util.DateTimeUtil;

@Path("/")
public class LogViewerServiceRESTfulImpl {

    @GET
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response list(@PathParam("path") String path) throws JalvirexException {
        try {
            // When the configured root is relative, the result is made absolute against the
            // process working directory. The root side of the check below is also made absolute,
            // so both sides are absolute when compared.
            String absolutePath = Config.getInstance().getJobWorkRootPath() + File.separator + path;
            if (!(new File(absolutePath).isAbsolute())) {
                absolutePath = System.getProperty("user.dir") + File.separator + absolutePath;
            }

            File file = new File(absolutePath);
            // only serve files below the job work root
            if (!file.exists() || !file.toPath().normalize().startsWith(
                    new File(Config.getInstance().getJobWorkRootPath()).getAbsoluteFile().toPath().normalize())) {
                // A missing path and a path that normalizes outside the root both get this 404,
                // with the requested path echoed as plain text.
                return Response.status(Status.NOT_FOUND).entity("the path '" + path + "' not exist.").build();
            }

            if (file.isDirectory()) {
                String fileHtml = "";
                String directoryHtml = "";

                // listFiles gives no particular order, which is why the sort follows.
                File[] files = file.listFiles();
                Arrays.sort(files, FILE_COMPARATOR);// sort by time

                for (File oneFile : files) {
                    if (oneFile.isDirectory()) {
                        // Directory rows get a trailing "/" both in the link, via path("/"), and
                        // in the shown name, and their size cell is left empty.
                        directoryHtml += "<tr><td><a href='"
                                + escapeHtml(UriBuilder.fromPath(Config.getInstance().getLogRESTfulUrl()).path(path)
                                        .path(oneFile.getName()).path("/").build().toString())
                                + "'>" + escapeHtml(oneFile.getName()) + "/</a></td><td/><td>"
                                + DateTimeUtil.toTimeString(new Date(oneFile.lastModified())) + "</td></tr>";
                    } else {
                        // File rows show the byte length from File.length and the last-modified
                        // time.
                        fileHtml += "<tr><td><a href='"
                                + escapeHtml(UriBuilder.fromPath(Config.getInstance().getLogRESTfulUrl()).path(path)
                                        .path(oneFile.getName()).build().toString())
                                + "'>" + escapeHtml(oneFile.getName()) + "</a></td><td>" + oneFile.length() + " bytes" + "</td><td>"
                                + DateTimeUtil.toTimeString(new Date(oneFile.lastModified())) + "</td></tr>";
                    }
                }

                String headerHtml = "<h1>Directory: /" + escapeHtml(path) + "</h1><table>";
                // The root listing, whose path is empty, gets no parent link.
                if (!path.equals("")) {
                    if (path.endsWith("/"))
                        path = path.substring(0, path.length() - 1);

                    // Keeps everything up to and including the last slash. For example, "a/b/"
                    // becomes "a/b" and then "a/", while "a" becomes "" and links to the root.
                    path = path.substring(0, path.trim().lastIndexOf("/") + 1);

                    headerHtml += "<a href='"
                            + escapeHtml(UriBuilder.fromPath(Config.getInstance().getLogRESTfulUrl()).path(path).path("/").build()
                                    .toString())
                            + "'>..</a><br/>";
                }

                String footerHtml = "</table>";

                // Directory rows are concatenated before file rows, and each group keeps the
                // newest-first order.
                return Response.ok(headerHtml + directoryHtml + fileHtml + footerHtml, "text/html").build();
            } else {
                // The open stream becomes the response entity, which the JAX-RS runtime writes out
                // as the body.
                FileInputStream fileInputStream = new FileInputStream(absolutePath);
                String mediaType;
                // Only .out, .txt and .log files are shown inline as text; every other extension
                // is sent with the binary octet-stream type.
                if (absolutePath.endsWith(".out") || absolutePath.endsWith(".txt") || absolutePath.endsWith(".log")) {
                    mediaType = "text/plain";
                } else {
                    mediaType = "application/octet-stream";
                }

                return Response.ok(fileInputStream, mediaType).build();
            }
        } catch (FileNotFoundException e) {
            throw new JalvirexException("file not found.", e);
        }
    }

    /**
     * Replaces the five HTML-special characters with entities. For example, a name like a'b.log
     * becomes a&#39;b.log, so it does not end the single-quoted href early.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Orders by lastModified descending: an entry changed later sorts before one changed earlier,
     * and equal times compare as 0.
     */
    private final static Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        public int compare(File o1, File o2) {
            if (o1.lastModified() < o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

}
