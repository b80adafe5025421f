/*
 * Form bean that Spring binds the upload form into: the multipart file and a forceUpdate flag that
 * allows an existing identifier to be replaced.
 */
package org.priledor.dmp.portal.upload;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class FileUpload {
	private CommonsMultipartFile file;
	private boolean forceUpdate;

	public CommonsMultipartFile getFile() {
		return file;
	}

	public void setFile(CommonsMultipartFile file) {
		this.file = file;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

}
