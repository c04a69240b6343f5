/*
 * Handles a multipart upload of a receipt image. A first pass over the parsed parts collects the
 * "rid" and "uid" form fields. The handler then checks that uid names the session user's own
 * folder inside receiptImgs. A second pass writes the first file part that saves successfully as
 * receiptImgs/<uid>/<rid>.jpg. Errors are printed to the response, while a successful upload
 * writes no body.
 */
package requestHandlers;

import Beans.R2UserBean;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class uploadFile implements RequestHandler {

	private final int MAXFILESIZE = 1024 * 1024 * 100;
	/**
	 * Parts larger than 4096 bytes are buffered in temporary files instead of memory.
	 */
	private final int SIZETHRESHOLD = 4096;
	private final String saveDir = "";

	@Override
	public void processRequest(Object targetObj, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();

		DiskFileItemFactory factory = new DiskFileItemFactory();

		// set size threshold
		factory.setSizeThreshold(SIZETHRESHOLD);

		// create upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// receipt id and user id decide where the receipt image is saved
		String rid = "-1";
		String uid = "-1";
		String type = "";

		// The caller passes the servlet as targetObj; it is needed to resolve the web root's real
		// path.
		HttpServlet servlet = (HttpServlet) targetObj;

		try {
			// The request body can be parsed only once, so the parts are kept in a list and
			// iterated twice, since the form fields may follow the file part.
			List<FileItem> fileItems = upload.parseRequest(req);
			Iterator<FileItem> iter = fileItems.iterator();

			while (iter.hasNext()) {
				FileItem item = iter.next();

				// read the receipt id and user id form fields
				if (item.isFormField()) {
					String fieldname = item.getFieldName();
					if (fieldname.equals("rid")) {
						rid = item.getString();
						System.err.println("rid = " + rid);
					}
					else if (fieldname.equals("uid")) {
						uid = item.getString();
						System.err.println("uid = " + uid);
					}
				}
			}

			String basePath = servlet.getServletContext().getRealPath("/receiptImgs/");
			String folderPath = new File(basePath, uid).getPath();

			File file = new File(folderPath);
			// only the session user's own folder: the MySQL UserID, or the djondb/MongoDB document id
			HttpSession session = req.getSession(false);
			R2UserBean userbean = session == null ? null : (R2UserBean) session.getAttribute("currentSessionUser");
			// The uid must equal the user's doc id when that is non-null, otherwise the numeric
			// user id as text; for example, user 42 with no doc id needs uid "42".
			if (userbean == null || !uid.equals(userbean.getDocID() != null ? userbean.getDocID() : String.valueOf(userbean.getUserID()))
					|| !isInside(new File(basePath), file)) {
				throw new IOException("invalid user folder: " + uid);
			}
			if (!file.exists()) {
				// mkdir creates only the last level, so the receiptImgs base directory must
				// already exist.
				file.mkdir();
			}

			iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = iter.next();

				// check if form field is file part
				if (!item.isFormField()) {
					String name = item.getName();
					// The client's file name is only logged; the stored name comes from rid.
					name = FilenameUtils.getName(name);
					// saved as an image under the web root whatever the uploaded name, as the receipts' img paths read
					String ext = ".jpg";

					System.err.println("name = " + name);
					System.err.println("ext = " + ext);

					try {
						String filePath = folderPath + "/" + rid + ext;
						// Rejects an rid such as "../x" that would resolve outside the user's
						// folder.
						if (!isInside(file, new File(filePath))) {
							throw new IOException("invalid receipt file name: " + rid + ext);
						}
						item.write(new File(filePath));
						System.err.println("finish writing file " + filePath);
						// Stops after the first successful write; a failed write is logged and the
						// next file part is tried.
						break;
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println(e);
					}
				}
			}
		} catch (FileUploadException e) {
			e.printStackTrace();
			out.println(e);
		} catch (Exception e) {
			// Errors, including the folder checks above, are written to the response body as text.
			out.println(e);
		} finally {
			out.close();
		}
	}

	private boolean folderExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The separator suffix keeps
	 * "/base/42x" from counting as inside "/base/42", and a target equal to the base counts as
	 * inside.
	 */
	private boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
}
