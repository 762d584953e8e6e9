import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Cette classe gere l'installation de la version modifiee du Laplonge Mod. Elle lit les reponses de l'utilisateur depuis un
 * {@link Scanner}, et l'installation se lance avec la methode {@link #install(String)}.
 *
 * @see FileDownloader
 * @see LibraryDownloader
 */
public final class LaplongeInstaller
{
  private final File installDir;
  private final File modZip;
  private final File packZip;
  private final String installStamp;
  private Scanner input;
  private String[] paramStrings = null;
  private byte[][] paramHashes = null;
  @SuppressWarnings("all")
  private static final SimpleDateFormat DATE_FORMAT;
  /**
   * This one digest is shared by verifyFileSha1 and buildModdedJar. Each use ends with digest(),
   * which also resets it, so two uses must not feed it at the same time.
   */
  private static MessageDigest sha1Digest = newSha1Digest();
  static
  {
    (DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'")).setTimeZone(TimeZone
                                                                                         .getTimeZone("UTC"));
  }
  
  public LaplongeInstaller(Scanner input, File parent)
  {
    // This folder holds the downloaded zips and the built copies between runs.
    this.installDir = new File(parent, "lapInstaller");
    this.modZip = new File(installDir, "LaplongeMod.zip");
    this.packZip = new File(installDir, "LaplongePack.zip");
    this.installStamp = DATE_FORMAT.format(new GregorianCalendar().getTime());
    this.input = input;
  }
  
  /**
   * Cree une instance SHA-1 de {@link MessageDigest} pour executer des verifications.
   *
   * @return L'instance creee, ou null si l'algorithme n'est pas disponible
   */
  public static MessageDigest newSha1Digest()
  {
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance("SHA-1");
    }
    catch(NoSuchAlgorithmException ignored)
    {
    }
    return digest;
  }
  
  /**
   * Cette methode est la premiere etape de l'installation, elle teste l'acces aux differents elements
   *
   * @param inputPath Repertoire Minecraft dans lequel le mod est installe
   * @return true si l'installation a abouti ou a ete annulee par l'utilisateur
   */
  public final boolean install(String inputPath)
  {
    // Parameter loading starts in the background so it overlaps the first prompt. loadRemoteParams
    // waits for it later.
    Future paramLoader = Installer.downloadExecutor.submit(new ParamLoader("installSettings.txt"));
    if(!installDir.exists())
    {
      // mkdir creates only this last level. The parent must already exist.
      installDir.mkdir();
    }
    System.out.println("Bienvenue sur l'installateur du LaplongeMod");
    if(!this.askYesNo("Désirez-vous installer le mod dans votre répertoire minecraft?"))
    {
      System.out.println("Fermeture de l'installateur, bonne journee...");
      return true;
    }
    System.out.println("D'accord, lançons l'installation!");
    Future downloadPack;
    Future downloadMod;
    try
    {
      System.out.println("\nPHASE UN : TELECHARGEMENT DU RESOURCE PACK");
      // Hash index 0 is the pack, 1 is the mod, and 2 is laplib.
      downloadPack = this.startDownload(packZip, "pack", true, paramLoader, 0);
      System.out.println("\nPHASE DEUX : TELECHARGEMENT DES FICHIERS CLASS");
      downloadMod = this.startDownload(modZip, "mod", false, paramLoader, 1);
    }
    catch(IOException ioe)
    {
      System.err.println("Les paramètres n'ont pas pu être téléchargés");
      return false;
    }
    System.out.println("\nPHASE TROIS : ACCES AU LAUNCHER MINECRAFT");
    if(inputPath == null)
    {
      String dirName = "minecraft";
      String osName = System.getProperty("os.name").toLowerCase();
      String homePath = System.getProperty("user.home", ".");
      if(osName.contains("mac")) // MacOS
      {
        inputPath = homePath + "/Library/Application Support/" + dirName;
      }
      else
      {
        String dotDirName = '.' + dirName;
        if(osName.contains("win")) // Windows
        {
          String appDataPath = System.getenv("APPDATA");
          // On Windows the suggestion is under APPDATA, or under the home folder when APPDATA is
          // empty.
          inputPath = (!appDataPath.isEmpty() ? appDataPath : homePath) + '\\' + dotDirName;
        }
        else if(osName.contains("linux") || osName.contains("unix") || osName.contains("solaris") || osName.contains(
            "sunos")) // Linux ou Unix
        {
          inputPath = homePath + '/' + dotDirName;
        }
        else
        {
          inputPath = null; // Autre OS
        }
      }
      System.out.println("Entrez l'emplacement de votre répertoire minecraft\nIl est indique a la ligne \"Game " + "Directory\" de votre profil Minecraft");
      if(inputPath != null)
      {
        System.out.println("Sur le launcher Mojang, le répertoire devrait être :\n" + inputPath + "\n(Tapez une ligne vide pour entrer ce répertoire automatiquement)");
      }
      else
      {
        System.err.println("Votre OS n'est pas supporté, impossible de suggérer un répertoire");
      }
      String typedPath;
      if(!(typedPath = input.nextLine()).isEmpty())
      {
        inputPath = typedPath;
      }
    }
    else
    {
      System.err.println("Utilisation du répertoire minecraft " + inputPath);
    }
    File librariesDir = new File(inputPath, "libraries");
    File versionDir = new File(inputPath, "versions");
    if(!librariesDir.exists() || !versionDir.exists())
    {
      // Both "libraries" and "versions" are required. When both are missing, the message names
      // "versions".
      System.out.println("Il semblerait que votre repertoire soit incorrect...\nLe dossier que vous avez indiqué ne contient " + "pas le dossier \"" + (versionDir.exists() ? librariesDir : versionDir).getName() + "\"");
      return false;
    }
    File beLaplongeDir = new File(librariesDir, "be/laplonge/");
    if(!beLaplongeDir.exists())
    {
      beLaplongeDir.mkdirs();
    }
    // The last path segment is used as the launcher name in the final message.
    String launcherName = inputPath.substring(inputPath.lastIndexOf(File.separator) + 1);
    // startDownload loads the parameters only when a file already exists, so this is the first
    // point where they are sure to be needed.
    if(!this.loadRemoteParams(paramLoader))
    {
      System.err.println("Les paramètres n'ont pas pu être téléchargés");
      return false;
    }
    // paramStrings holds 0 = release time, 1 = version-name suffix, 2 = vanilla version, 3 =
    // laplib version.
    String mineVers = paramStrings[2];
    File mineVersDir = new File(versionDir, mineVers);
    if(!mineVersDir.exists())
    {
      System.out.println("Vous ne disposez pas de la version " + mineVers + " de Minecraft\nTéléchargez " +
                         "cette version via le launcher de Mojang, puis recommencez");
      return false;
    }
    System.out.println("\nPHASE QUATRE : INSTALLATION DES LIBRARIES");
    byte[] laplibSha1 = null;
    Future downloadLaplib = null;
    // The layout is libraries/be/laplonge/laplib/<v>/laplib-<v>.jar, where <v> is paramStrings[3].
    File laplibVersDir = new File(beLaplongeDir + File.separator + "laplib", paramStrings[3]);
    File laplibJar = new File(laplibVersDir, "laplib-" + laplibVersDir.getName() + ".jar");
    // An existing laplib jar is kept only if its SHA-1 matches. Otherwise it is deleted and
    // downloaded again. A non-null laplibSha1 means it was kept.
    if(laplibJar.exists() && (laplibSha1 = this.verifyFileSha1(laplibJar, 2)) == null)
    {
      laplibJar.delete();
    }
    if(laplibSha1 == null)
    {
      downloadLaplib = Installer.downloadExecutor.submit(new LibraryDownloader(laplibVersDir, laplibJar));
    }
    else
    {
      System.err.println("Il semble que vous ayez DEJA la librarie modifiée, le download est donc annulé");
    }
    System.out.println("\nPHASE CINQ : INSTALLATION DE LA VERSION MODDEE");
    String laplongeDirName = "laplongemod" + this.paramStrings[1];
    File modBasePath;
    boolean rebuild = true;
    if((modBasePath = new File(installDir, laplongeDirName)).exists())
    {
      System.out.println("Il semble que vous ayez DEJA une copie de " + laplongeDirName);
      // A non-null future means a file was downloaded again, so reusing the old built copy is
      // offered only when nothing was downloaded.
      if(downloadPack != null || downloadMod != null || downloadLaplib != null)
      {
        System.err.println("Puisque des fichiers ont été retéléchargés, cette copie est obsolète!");
      }
      else
      {
        rebuild = !this.askYesNo("Voulez-vous la copier directement sans re-générer?");
      }
      if(rebuild)
      {
        System.out.println("Suppression de l'ancienne copie du mod, patientez...");
        // Only the contents are removed. The folder itself stays for the rebuilt files.
        this.deleteRecursively(modBasePath);
        System.out.println("Suppression terminée!");
      }
      else
      {
        System.out.println("Installation directe en cours...");
      }
    }
    else
    {
      modBasePath.mkdir();
    }
    if(rebuild)
    {
      // A null future means the existing file was kept. A non-null one must finish with a non-null
      // result.
      if((downloadPack == null || this.awaitDownload(downloadPack, "pack") != null) && (downloadMod == null ||
                                                                                this.awaitDownload(downloadMod, "mod") != null))
      {
        File moddedJar = new File(modBasePath, laplongeDirName + ".jar");
        System.out.print("Récupération de la version " + mineVers + "...\n(Les EULAs de Minecraft nous " + "interdisent de vous la fournir directement)\nInclusion des fichiers du mod " + "dans les fichiers vanilla: ");
        byte[] moddedJarSha1;
        // The returned value is the SHA-1 of the whole built jar. It goes into the client download
        // entry of the json.
        if((moddedJarSha1 = this.buildModdedJar(moddedJar, modZip, packZip, new File(mineVersDir, mineVers + ".jar")))
           == null)
        {
          System.err.println("Une erreur est survenue durant la modification du fichier .jar");
          return false;
        }
        System.out.println("Les fichiers vanilla ont été correctement modifiés");
        if(downloadLaplib != null)
        {
          byte[] downloadedLaplibSha1;
          if((downloadedLaplibSha1 = (byte[]) this.awaitDownload(downloadLaplib, "laplib")) == null)
          {
            return false;
          }
          else if(laplibSha1 == null)
          {
            laplibSha1 = downloadedLaplibSha1;
          }
        }
        File jsonFile = new File(modBasePath, laplongeDirName + ".json");
        if(!this.writeModdedVersionJson(new File(mineVersDir, mineVers + ".json"), jsonFile, librariesDir, laplongeDirName, moddedJar, moddedJarSha1, laplibJar, laplibSha1))
        {
          System.err.println("Une erreur est survenue durant la copie!");
          return false;
        }
        System.out.println("Modification de la copie terminée");
      }
      else
      {
        return false;
      }
    }
    System.out.print("Copie de la version moddée dans les fichiers du launcher: ");
    File launcherVersionDir;
    boolean alreadyInstalled;
    // An existing version folder in the launcher is never overwritten. In that case the copy is
    // skipped and alreadyInstalled tells the two failure messages apart.
    if((alreadyInstalled = (launcherVersionDir = new File(versionDir, laplongeDirName)).exists()) || !this.copyRecursively(modBasePath, launcherVersionDir))
    {
      if(alreadyInstalled)
      {
        System.out.println("Le mod est DEJA installé pour ce launcher!\nEffacez le dossier " + "\"" + versionDir.getName() + File.separator + laplongeDirName + "\", puis recommencez");
      }
      else
      {
        System.err.println("Une erreur a empêché de poursuivre la copie!");
      }
      return false;
    }
    System.out.println("La version moddée " + launcherVersionDir.getName() + " est installée!\nLe mod a bien été installé dans le dossier " + launcherName + '\n' + "Vous pouvez maintenant le choisir parmi les versions du jeu, dans votre launcher! =D");
    return true;
  }
  
  /**
   * Teste si on a deja charge les parametres de l'installateur ou si on doit les recuperer.
   *
   * @return Le succes de l'operation, echec si la recuperation des parametres a echoue
   */
  private boolean loadRemoteParams(Future paramLoader)
  {
    // Parameters are loaded at most once. Later calls reuse the cached arrays.
    if(this.paramStrings != null)
    {
      return true;
    }
    System.out.print("Récupération des paramètres en ligne: ");
    Object[] params;
    try
    {
      params = (Object[]) paramLoader.get();
    }
    catch(Exception e)
    {
      System.err.println("Une erreur est survenue lors de la récupération");
      return false;
    }
    System.out.println("Paramètres récupérés");
    // The loader result is an Object[] of {byte[][] hashes, String[] strings}.
    this.paramHashes = (byte[][]) params[0];
    this.paramStrings = (String[]) params[1];
    return true;
  }
  
  /**
   * Pose une question a l'utilisateur jusqu'a ce qu'il reponde Oui ou Non.
   *
   * @param askMsg La question a afficher
   * @return Indique si l'utilisateur a repondu "oui"
   */
  private boolean askYesNo(String askMsg)
  {
    String ans;
    boolean isPositive;
    do
    {
      System.out.println(askMsg + " Oui/Non");
    }
    while(!(isPositive = (ans = input.nextLine()).equalsIgnoreCase("Oui")) && !ans.equalsIgnoreCase("Non"));
    return isPositive;
  }
  
  /**
   * Lance un thread {@link FileDownloader} pour telecharger dans un fichier (ou recuperer).
   *
   * @param target L'emplacement du fichier ou il faut enregistrer les donnees
   * @param   text     Un nom pour afficher les messages d'information (etc.)
   * @param   isPack   Il faut indiquer s'il s'agit d'un pack
   * @param   paramLoader Le {@link Future} contenant les valeurs recuperees par {@link ParamLoader}
   * @param   index    L'index du hash a utiliser dans l'array de {@link #paramHashes}
   * @return Le {@link Future} correspondant au download: il est null si le fichier existant a ete conserve
   * @throws   IOException   S'il n'a pas reussi a recuperer les valeurs
   */
  private Future startDownload(File target, String text, boolean isPack, Future paramLoader, int index)
    throws IOException
  {
    System.out.println("Vérification du " + text + "...");
    Future downloadResult = null;
    if(target.exists())
    {
      System.out.println("Il semble que vous ayez DEJA le fichier " + target.getName());
      if(!this.loadRemoteParams(paramLoader))
      {
        throw new IOException();
      }
      // A file with a wrong hash is always deleted. A correct one is deleted only if the user
      // agrees.
      if(this.verifyFileSha1(target, index) == null || this.askYesNo(
          "Voulez-vous la supprimer pour la re-télécharger ensuite?"))
      {
        System.out.println("Suppression de l'ancienne copie, patientez...");
        target.delete();
        System.out.println("Suppression terminée!");
      }
    }
    else
    {
      System.out.println("Aucune ancienne version n'est dans l'installateur");
    }
    // This checks again because the file may have just been deleted.
    if(!target.exists())
    {
      downloadResult = Installer.downloadExecutor.submit(new FileDownloader(target, isPack));
    }
    else
    {
      System.err.println("Il semble que vous ayez DEJA le fichier \"" + target.getName() +
                          "\", le download est donc annulé");
    }
    return downloadResult;
  }
  
  /**
   * Cette methode calcule le hash SHA1 d'un fichier deja telecharge et le compare a celui des parametres
   *
   * @param verifyPath Le fichier a verifier
   * @param index L'index du hash attendu dans this.paramHashes
   * @return Le hash calcule s'il correspond, null sinon
   */
  private byte[] verifyFileSha1(File verifyPath, int index)
  {
    FileChannel fin = null;
    try
    {
      fin = FileChannel.open(verifyPath.toPath(), StandardOpenOption.READ);
      while(fin.read(Installer.directBuffer) != -1)
      {
        // The shared buffer is flipped to be read by the digest, then cleared for the next read.
        Installer.directBuffer.flip();
        sha1Digest.update(Installer.directBuffer);
        Installer.directBuffer.clear();
      }
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      return null;
    }
    finally
    {
      FileDownloader.closeQuietly(fin);
    }
    byte[] computedSha1Hash = sha1Digest.digest();
    if(Arrays.equals(computedSha1Hash, paramHashes[index]))
    {
      System.out.println("La clef SHA1 correspond, version de fichier correcte");
      return computedSha1Hash;
    }
    System.err.println("Ancienne version incorrecte, SHA1 différent: " + toHex(computedSha1Hash));
    return null;
  }
  
  /**
   * Attend la fin d'un téléchargement et affiche son état.
   *
   * @param downloadFuture Le {@link Future} duquel il faut récupérer le résultat
   * @param name Le nom du téléchargement pour les messages de log
   * @return Le résultat du téléchargement, ou null s'il a été interrompu
   */
  private static Object awaitDownload(Future downloadFuture, String name)
  {
    System.out.print("Vérification de l'état actuel du téléchargement: ");
    Object downloadResult = null;
    try
    {
      // Long.MAX_VALUE microseconds amounts to waiting without limit. Any exception from get() is
      // reported the same way as a null result.
      downloadResult = downloadFuture.get(Long.MAX_VALUE, TimeUnit.MICROSECONDS);
    }
    catch(Exception ignored)
    {
    }
    if(downloadResult == null || downloadResult == Boolean.FALSE)
    {
      System.err.println("Une erreur a interrompu le téléchargement");
      return null;
    }
    else
    {
      System.out.println("Le téléchargement du " + name + " est terminé!");
    }
    return downloadResult;
  }
  
  /**
   * Cree un fichier qui remplacera le .json vanilla, en y integrant les caracteristiques de la version à supporter.
   *
   * @param sourceJson Le fichier json vanilla sur lequel executer les modifications
   * @param targetJson Le fichier json ou ecrire les modifications
   * @param librariesDir Le dossier libraries du launcher
   * @param versionName Nom du dossier de la version moddée
   * @param moddedJar Le Minecraft.jar fusionné référencé dans le .json
   * @param moddedJarSha1 Le hash de la version moddée complète
   * @param laplibJar Le jar de la librairie laplib
   * @param laplibJarSha1 Le hash de la librairie laplib
   * @return Le succes de la fusion (= écriture totale)
   */
  private boolean writeModdedVersionJson(File sourceJson, File targetJson, File librariesDir, String versionName,
                                         File moddedJar, byte[] moddedJarSha1, File laplibJar,
                                         byte[] laplibJarSha1)
  {
    System.out.print("Création d'un fichier de version modifié: ");
    FileChannel fin = null;
    Writer fout = null;
    try
    {
      fin = FileChannel.open(sourceJson.toPath(), StandardOpenOption.READ);
      // OutputStreamWriter replaces characters that US-ASCII cannot encode with '?'.
      fout = new OutputStreamWriter(new FileOutputStream(targetJson), StandardCharsets.US_ASCII);
      boolean idMissing = true;
      boolean timeMissing = true;
      boolean releaseTimeMissing = true;
      boolean clientDownloadsMissing = true;
      boolean patchyMissing = true;
      StringBuilder buffer = new StringBuilder(Installer.bufferSize);
      // The json is processed in chunks, and each key is replaced only once. chunkSplit marks
      // where a match was cut off, so text from there stays in the buffer until more is read.
      while(ParamLoader.readChunk(buffer, fin))
      {
        int chunkSplit = -1;
        int index;
        if(idMissing)
        {
          index = -1;
          int nextIndex;
          while((nextIndex = buffer.indexOf("id", index + 1)) != -1)
          {
            index = nextIndex;
            // Ignore les "id" proches d'un "sha1" ou d'un "assetsIndex"
            if(index != -1 && (nextIndex = buffer.indexOf("sha1", index)) != -1 && (nextIndex - index) < 30 || (nextIndex = buffer.lastIndexOf("assetsIndex", index)) != -1 && (index - nextIndex) < 30)
            {
              continue;
            }
            else if(buffer.indexOf("\"", index) != -1 && buffer.indexOf("},", index) != -1)
            {
              replaceJsonValue(buffer, index, "id", versionName);
              idMissing = false;
              break;
            }
            else
            {
              chunkSplit = index;
            }
          }
        }
        if(timeMissing)
        {
          // The search is case-sensitive, so "time" does not match inside "releaseTime".
          if((index = buffer.indexOf("time")) != -1)
          {
            if(buffer.indexOf("\"", index) != -1 && buffer.indexOf(",", index) != -1)
            {
              replaceJsonValue(buffer, index, "time", installStamp);
              timeMissing = false;
            }
            else
            {
              chunkSplit = index;
            }
          }
        }
        if(releaseTimeMissing)
        {
          if((index = buffer.indexOf("releaseTime")) != -1)
          {
            if(buffer.indexOf("\"", index) != -1 && buffer.indexOf(",", index) != -1)
            {
              // "+00:00" is appended so the value has the same shape as installStamp.
              replaceJsonValue(buffer, index, "releaseTime", this.paramStrings[0] + "+00:00");
              releaseTimeMissing = false;
            }
            else
            {
              chunkSplit = index;
            }
          }
        }
        if(patchyMissing)
        {
          if((index = buffer.indexOf("com.mojang:patchy:")) != -1)
          {
            if(buffer.indexOf("},", index) == -1)
            {
              chunkSplit = index;
            }
            else
            {
              // Duplique l'entree de patchy pour la remplacer par laplib
              int insert = buffer.lastIndexOf("{", buffer.indexOf("\"downloads\"", index));
              buffer.insert(insert, buffer.substring(insert, buffer.indexOf("},", index) + 2));
              // The name value, up to its closing quote, becomes "be.laplonge:laplib:" followed by
              // paramStrings[3].
              buffer.replace(index, buffer.indexOf("\"", index), "be.laplonge:laplib:" + this.paramStrings[3]);
              patchClientDownload(buffer, buffer.indexOf("downloads", index), laplibJar, laplibJarSha1);
              if(buffer.indexOf("path") != -1)
              {
                // This stores the jar path relative to libraries with '/' separators. Example:
                // libraries at /mc/libraries and the jar at
                // /mc/libraries/be/laplonge/laplib/<v>/laplib-<v>.jar give
                // be/laplonge/laplib/<v>/laplib-<v>.jar.
                replaceJsonValue(buffer, index, "path", laplibJar.getAbsolutePath()
                                                                      .substring(librariesDir.getAbsolutePath().length() +
                                                                                 1)
                                                                      .replace(File.separatorChar, '/'));
                patchyMissing = false;
              }
            }
          }
        }
        if(clientDownloadsMissing)
        {
          if((index = buffer.indexOf("downloads")) != -1)
          {
            // The entries are rewritten only when the closing brace of the last one (a '}' not
            // followed by ',') is already in the buffer.
            if(findDownloadsEnd(buffer, index) != -1)
            {
              index = buffer.indexOf("{", index);
              // Garde uniquement le telechargement "client", les autres entrees sont supprimees
              while(true)
              {
                // This reads the 7 characters after the key's opening quote: "client" and its
                // closing quote, so that a key such as "client_mappings" does not match.
                if(buffer.substring((index = buffer.indexOf("\"", index) + 1), index + 7)
                         .equals("client\""))
                {
                  patchClientDownload(buffer, index, moddedJar, moddedJarSha1);
                }
                else
                {
                  char current;
                  // This walks back to the comma before the entry, or to the '{' when it is the
                  // first entry, so the deletion takes its separator with it.
                  do
                  {
                    if((current = buffer.charAt(--index)) == '{')
                    {
                      --index;
                      break;
                    }
                  }
                  while(current != ',');
                  int entryEnd;
                  // The comma after the entry is taken only when there is none before it.
                  if((entryEnd = buffer.indexOf("}", index) + 1) != buffer.length() && current == '{' &&
                     buffer.charAt(entryEnd) == ',')
                  {
                    ++entryEnd;
                  }
                  buffer.delete(index, entryEnd);
                  // This moves index back to the previous '}' so the end-of-block test below
                  // starts from the entry before the deleted one.
                  while(index > 0 && buffer.charAt(index--) != '}')
                  {
                  }
                }
                int nextEntry;
                // An entry whose '}' is not followed by ',' is the last one in the block.
                if((nextEntry = buffer.indexOf("}", index) + 1) == buffer.length() || buffer.charAt(nextEntry) != ',')
                {
                  break;
                }
                index = buffer.indexOf("}", index);
              }
              clientDownloadsMissing = false;
            }
            else
            {
              chunkSplit = index;
            }
          }
        }
        // Output is written up to and including the last "}," before any split point. The rest is
        // kept. If no "}," is found, nothing is written and the buffer grows.
        if(chunkSplit == -1)
        {
          chunkSplit = buffer.lastIndexOf("},");
        }
        else
        {
          chunkSplit = buffer.lastIndexOf("},", chunkSplit);
        }
        if(chunkSplit != -1)
        {
          fout.write(buffer.substring(0, chunkSplit += 2));
          buffer.delete(0, chunkSplit);
        }
      }
      // This writes what is left after the final chunk, including any unmatched tail.
      fout.write(buffer.toString());
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      FileDownloader.closeQuietly(fin);
      FileDownloader.closeQuietly(fout);
    }
    return true;
  }
  
  /**
   * Remplace la valeur texte de la cle jsonKey trouvee a partir de index.
   */
  private static void replaceJsonValue(final StringBuilder buffer, int index, final String jsonKey,
                                       final String newValue)
  {
    int first;
    // This finds the key from index, then its ':', then the opening quote, and replaces the text
    // up to the closing quote. Example: "time": "old" becomes "time": "<newValue>". It only
    // handles string values.
    buffer.replace(
        (first = buffer.indexOf("\"", buffer.indexOf(":", buffer.indexOf(jsonKey, index))) + 1), buffer.indexOf("\"", first), newValue);
  }
  
  /**
   * Cherche la premiere accolade fermante qui n'est pas suivie d'une virgule.
   */
  private static int findDownloadsEnd(StringBuilder buffer, int index)
  {
    // Returns -1 when no such brace follows index.
    final int length = buffer.length();
    int nextIndex;
    while((index = buffer.indexOf("}", index)) != -1)
    {
      if((nextIndex = index + 1) == length || buffer.charAt(nextIndex) != ',')
      {
        break;
      }
      ++index;
    }
    return index;
  }
  
  private static String toHex(byte[] data)
  {
    final int length = data.length;
    // Each byte gives two lowercase hex characters. Example: byte -1 gives "ff" and 0x3A gives
    // "3a", because the masks drop the sign extension.
    StringBuilder hash = new StringBuilder(length << 1);
    byte singleByte;
    for(int byteIndex = 0; byteIndex < length; ++byteIndex)
    {
      singleByte = data[byteIndex];
      hash.append(hexDigit((singleByte & 0xF0) >> 4)).append(hexDigit(singleByte & 0x0F));
    }
    return hash.toString();
  }
  
  /**
   * The input must be 0 to 15. Example: 10 gives 'a' and 15 gives 'f'.
   */
  private static char hexDigit(final int digit)
  {
    int charValue;
    if((charValue = digit - 10) < 0)
    {
      return (char) ('0' + digit);
    }
    else
    {
      return (char) ('a' + charValue);
    }
  }
  
  /**
   * Vide l'url et met a jour le sha1 et la taille d'une entree de telechargement.
   */
  private static void patchClientDownload(final StringBuilder buffer, final int insert, final File file,
                                          final byte[] hash)
  {
    // The url is emptied and the sha1 and size are replaced with those of the given file.
    replaceJsonValue(buffer, insert, "url", "");
    replaceJsonValue(buffer, insert, "sha1", toHex(hash));
    int sizeIndex = buffer.indexOf("size", insert);
    int sizeEnd = Math.min(buffer.indexOf(",", sizeIndex), buffer.indexOf("}", sizeIndex));
    // The value starts at the earliest digit between "size" and the next ',' or '}'. Example:
    // "size": 1234, has "1234" replaced by the file length.
    int sizeStart = Integer.MAX_VALUE;
    // Premier chiffre de la valeur de "size"
    for(int digit = '0'; digit <= '9'; ++digit)
    {
      int digitIndex;
      if((digitIndex = buffer.indexOf(String.valueOf((char) digit), sizeIndex)) != -1 && digitIndex < sizeEnd &&
         digitIndex < sizeStart)
      {
        sizeStart = digitIndex;
      }
    }
    buffer.replace(sizeStart, sizeEnd, Long.toString(file.length()));
  }
  
  private static byte[] buildModdedJar(File target, File laplongeMod, File laplongePack, File minecraft)
  {
    ReadableByteChannel lapInput = null;
    WritableByteChannel lapOutput = null;
    try
    {
      ZipInputStream zipInput;
      ZipOutputStream zipOutput;
      // The hash of everything written through this stream covers the whole output jar. The
      // finally block closes the stream before that hash is read at the end, so the zip's closing
      // records are included.
      lapOutput = Channels.newChannel(zipOutput = new ZipOutputStream(new DigestOutputStream(new FileOutputStream(target), sha1Digest)));
      // The sources are read in this order: mod, pack, vanilla jar. A name already written is
      // skipped later, so mod files override pack and vanilla files, and pack assets override
      // vanilla ones.
      for(File possibleSource : new File[]{laplongeMod, laplongePack, minecraft})
      {
        lapInput = Channels.newChannel(zipInput = new ZipInputStream(new FileInputStream(possibleSource)));
        ZipEntry entry;
        String entryName;
        while((entry = zipInput.getNextEntry()) != null)
        {
          entryName = entry.getName();
          // Ignore les signatures de Minecraft et tout ce qui n'est pas un asset dans le pack
          if(possibleSource == minecraft ? entryName.startsWith("META-") :
             possibleSource == laplongePack && !entryName.startsWith("assets/"))
          {
            continue;
          }
          try
          {
            (entry = new ZipEntry(entry)).setCompressedSize(-1L);
            zipOutput.putNextEntry(entry);
          }
          catch(ZipException duplicateEntry)
          {
            // Only the duplicate-name ZipException is tolerated. Any other zip error aborts the
            // build.
            if(!duplicateEntry.getMessage().startsWith("duplicate entry:"))
            {
              throw duplicateEntry;
            }
            continue;
          }
          // ZipInputStream reports the end of the current entry as -1, so this copies exactly one
          // entry into the entry just opened.
          while(lapInput.read(Installer.directBuffer) != -1)
          {
            Installer.directBuffer.flip();
            lapOutput.write(Installer.directBuffer);
            Installer.directBuffer.clear();
          }
        }
        // Each source is closed before the next one opens. The finally block closes whichever one
        // is still open if an error occurs.
        FileDownloader.closeQuietly(lapInput);
      }
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      return null;
    }
    finally
    {
      FileDownloader.closeQuietly(lapInput);
      FileDownloader.closeQuietly(lapOutput);
    }
    return sha1Digest.digest();
  }
  
  /**
   * Supprime le contenu du dossier
   */
  private void deleteRecursively(final File workingDir)
  {
    String[] toDelete;
    // list() returns null for a plain file, so the recursion stops there. Children are emptied
    // before they are deleted.
    if((toDelete = workingDir.list()) != null)
    {
      for(int fileIndex = 0; fileIndex < toDelete.length; ++fileIndex)
      {
        this.deleteRecursively(new File(workingDir, toDelete[fileIndex]));
        new File(workingDir, toDelete[fileIndex]).delete();
      }
    }
  }
  
  private boolean copyRecursively(File source, File target)
  {
    String[] subFiles;
    // A non-null list() marks a directory. A failed child clears success but does not stop the
    // other copies.
    boolean success = (subFiles = source.list()) != null;
    if(success)
    {
      if(!target.exists())
      {
        target.mkdir();
      }
      for(int fileIndex = 0; fileIndex < subFiles.length; ++fileIndex)
      {
        String fileName = subFiles[fileIndex];
        if(!this.copyRecursively(new File(source, fileName), new File(target, fileName)))
        {
          success = false;
        }
      }
      return success;
    }
    FileChannel inputChannel = null;
    try
    {
      // Plain files are copied whole, using the size of the open source channel.
      FileDownloader.transferToFile(inputChannel =
                                        FileChannel.open(source.toPath(), StandardOpenOption.READ),
                                    target, inputChannel.size());
      success = true;
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      success = false;
    }
    finally
    {
      FileDownloader.closeQuietly(inputChannel);
    }
    return success;
  }
}
