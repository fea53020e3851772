/*
 * Shadows the package manager so that archive info requested with signature flags carries the
 * signer read from the APK's JAR signature. getPackageArchiveInfo lets the parent parse the
 * archive without those flags, then reads the manifest entry through to learn its signers.
 * signedBy fills both the legacy signatures and the signing info, and Host also uses it for the
 * installed package.
 */
package cc.pelvizo.carstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager, which parses an archive but reads no signer from it. Asked for
 * signatures, this one reads the signer from the APK's JAR (v1) signature, as Android would; an
 * unsigned or tampered archive answers null.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
  private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    // The signature flags are stripped so the parent only parses; signers are added here
    // afterwards.
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
    if (info == null || (flags & SIGNERS) == 0) return info;
    try (JarFile jar = new JarFile(path, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      // A JAR entry's signers are known once it has been read through.
      try (InputStream input = jar.getInputStream(manifest)) {
        // Reading the entry through also checks it against the signature; a mismatch throws, which
        // answers null below.
        input.transferTo(OutputStream.nullOutputStream());
      }
      CodeSigner[] signers = manifest.getCodeSigners();
      if (signers == null) return null;
      // Only the first signer's leaf certificate is used.
      signedBy(info, signers[0].getSignerCertPath().getCertificates().get(0).getEncoded());
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }

  /** Gives the package this signing certificate, as the package manager reports a signer. */
  static void signedBy(PackageInfo info, byte[] certificate) {
    info.signatures = new Signature[] {new Signature(certificate)};
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(info.signatures);
  }
}
