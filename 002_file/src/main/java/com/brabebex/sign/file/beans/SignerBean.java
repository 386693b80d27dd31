/*
 * Holds the input and output files, the candidate certificates and the chosen one. The list is
 * final, so Lombok gives it no setter.
 */
package com.brabebex.sign.file.beans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SignerBean {
    protected File inputFile;
    protected File outputFile;
    protected final List<SelectedCertificateBean> availabaleCertificates = new ArrayList<>();
    protected SelectedCertificateBean selectedCertificate;
}
