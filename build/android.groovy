// Android build steps that Maven has no plugin for. Run by gmavenplus-plugin (goal execute) in phase
// "initialize", after Maven has resolved the (locked, flat) dependency list. It:
//  0. optionally leaves chosen source files out of the build (build/excluded-sources.txt);
//  1. unpacks every AAR to target/aar/<g>-<a>-<v>/ and puts its classes.jar (and libs/*.jar) on the
//     compile and test class path, by turning the AAR artifact into a jar artifact in place;
//  2. merges the app manifest with the libraries' manifests (components, permissions, tools:node="remove");
//  3. aapt2 compile + link of the app's and all libraries' res/ (and assets/) against the Debian
//     framework-res.apk -> target/android/resources.ap_, and R.java for the app package and for every
//     library package (the AARs' code reads its own R at run time);
//  4. writes com/android/tools/test_config.properties (read by Robolectric) to target/test-classes.
// Properties (pom): android.aapt, android.aapt2, android.framework.res, android.manifest, android.res.dir,
// android.assets.dir, android.min.sdk, android.target.sdk, android.source.excludes, android.extra.packages.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def p = new Properties(); p.putAll(project.properties); p.putAll(session.userProperties)   // -D overrides the pom
def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def androidDir = new File(target, 'android')
androidDir.mkdirs()
def fileProp = { String key, String dflt -> def v = p.getProperty(key, dflt); def f = new File(v); f.isAbsolute() ? f : new File(base, v) }
def aapt = p.getProperty('android.aapt', 'aapt')
def aapt2 = p.getProperty('android.aapt2', 'aapt2')
def frameworkRes = fileProp('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
def appManifest = fileProp('android.manifest', 'src/main/AndroidManifest.xml')
def appRes = fileProp('android.res.dir', 'src/main/res')
def appAssets = fileProp('android.assets.dir', 'src/main/assets')
def minSdk = p.getProperty('android.min.sdk', '23')
def targetSdk = p.getProperty('android.target.sdk', '35')
def ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def TOOLS_NS = 'http://schemas.android.com/tools'

if (!frameworkRes.isFile()) {
    throw new IllegalStateException("${frameworkRes} not found: install the Debian packages aapt and android-framework-res")
}

// ---------- 0. optional source exclusion (bring a project's files into the build one by one) ----------
// build/excluded-sources.txt: one glob per line, relative to the project (e.g. src/main/java/a/b/Legacy.kt,
// src/main/java/a/b/old/**). A source root that holds an excluded file is replaced by a filtered copy under
// target/filtered-sources/, which kapt, kotlinc and javac then read. (kotlin-maven-plugin has no excludes.)
def excludesFile = fileProp('android.source.excludes', 'build/excluded-sources.txt')
if (excludesFile.isFile()) {
    def fs = java.nio.file.FileSystems.default
    def globs = excludesFile.readLines().collect { it.trim() }.findAll { it && !it.startsWith('#') }
    def matchers = globs.collect { fs.getPathMatcher('glob:' + it) }
    def filterRoots = { List roots, boolean test ->
        new ArrayList(roots).each { String r ->
            def rootDir = new File(r)
            if (!rootDir.isDirectory() || !rootDir.canonicalPath.startsWith(base.canonicalPath + File.separator + 'src')) return
            def rel = base.toPath().relativize(rootDir.toPath())
            def copy = new File(target, 'filtered-sources/' + rel)
            copy.deleteDir()
            int skipped = 0
            rootDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                def fr = base.toPath().relativize(f.toPath())
                if (matchers.any { it.matches(fr) }) { skipped++; return }
                def t = new File(copy, rootDir.toPath().relativize(f.toPath()).toString())
                t.parentFile.mkdirs()
                java.nio.file.Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
            }
            if (skipped) {
                roots.remove(r); roots.add(0, copy.path)
                log.info("android: ${rel}: ${skipped} files excluded by ${excludesFile.name}; compiling ${copy}")
            } else copy.deleteDir()
        }
    }
    filterRoots(project.compileSourceRoots, false)
    filterRoots(project.testCompileSourceRoots, true)
}

// ---------- 1. AARs -> class path ----------
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
jarHandler.extension = 'jar'

def unzip = { File zip, File dir ->
    dir.mkdirs()
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
            }
        }
    }
}
def emptyJar = new File(aarRoot, 'empty.jar')
if (!emptyJar.exists()) {
    aarRoot.mkdirs()
    new ZipOutputStream(new FileOutputStream(emptyJar)).close()
}

def libs = []          // [pkg, dir, scope, id] in class path (= lock) order
def extra = []
def all = new LinkedHashSet(project.artifacts)
all.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unpacked')
    def src = a.file   // the .aar in the local repository
    if (!stamp.exists() || stamp.lastModified() < src.lastModified()) {
        dir.deleteDir()
        unzip(src, dir)
        stamp.text = src.path
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes.exists() ? classes : emptyJar
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        x.resolved = true
        extra << x
    }
    def mf = new File(dir, 'AndroidManifest.xml')
    def pkg = mf.exists() ? new XmlSlurper(false, false).parse(mf).@package.text() : ''
    libs << [pkg: pkg, dir: dir, scope: a.scope, id: "${a.groupId}:${a.artifactId}"]
}
if (extra) {
    all.addAll(extra)
    project.setResolvedArtifacts(all)
}
log.info("android: ${libs.size()} AARs on the class path (${extra.size()} libs/*.jar)")

// ---------- 2. merged manifest ----------
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(appManifest)
def root = doc.documentElement
def appPkg = root.getAttribute('package')
if (!appPkg) throw new IllegalStateException("${appManifest}: the <manifest> element needs a package attribute")
def elems = { node, String tag -> def l = []; def nl = node.childNodes; for (int i = 0; i < nl.length; i++) { def n = nl.item(i); if (n.nodeType == 1 && n.tagName == tag) l << n }; l }
def kids = { node -> def l = []; def nl = node.childNodes; for (int i = 0; i < nl.length; i++) { def n = nl.item(i); if (n.nodeType == 1) l << n }; l }
def appApp = elems(root, 'application')[0]
if (appApp == null) { appApp = doc.createElement('application'); root.appendChild(appApp) }
def fullName = { String n, String pkg -> n?.startsWith('.') ? pkg + n : n }
def seen = [] as Set
def removed = [] as Set
kids(appApp).each { n ->
    def name = fullName(n.getAttributeNS(ANDROID_NS, 'name'), appPkg)
    if (n.getAttributeNS(TOOLS_NS, 'node') == 'remove') { removed << n.tagName + ':' + name; appApp.removeChild(n) }
    else seen << n.tagName + ':' + name
}
def TOP_TAGS = ['uses-permission', 'permission', 'uses-feature']   // manifest-level elements taken from libraries
def perms = TOP_TAGS.collectMany { t -> elems(root, t).collect { t + ':' + it.getAttributeNS(ANDROID_NS, 'name') } } as Set
def fixAttrs
fixAttrs = { node, String libPkg ->
    def attrs = node.attributes
    def drop = []
    for (int i = 0; i < attrs.length; i++) {
        def at = attrs.item(i)
        if (at.namespaceURI == TOOLS_NS) { drop << at; continue }
        def v = at.value.replace('${applicationId}', appPkg)
        if (at.namespaceURI == ANDROID_NS && at.localName == 'name' && v.startsWith('.')) v = libPkg + v
        at.value = v
    }
    drop.each { node.removeAttributeNode(it) }
    kids(node).each { fixAttrs(it, libPkg) }
}
libs.each { lib ->
    def mf = new File(lib.dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def ldoc = dbf.newDocumentBuilder().parse(mf)
    def lroot = ldoc.documentElement
    TOP_TAGS.each { t ->
        elems(lroot, t).each { n ->
            def key = t + ':' + n.getAttributeNS(ANDROID_NS, 'name').replace('${applicationId}', appPkg)
            if (!perms.contains(key)) { perms << key; def c = doc.importNode(n, true); fixAttrs(c, lib.pkg); root.insertBefore(c, appApp) }
        }
    }
    elems(lroot, 'application').each { la ->
        kids(la).each { n ->
            def key = n.tagName + ':' + fullName(n.getAttributeNS(ANDROID_NS, 'name'), lib.pkg)
            if (removed.contains(key) || n.getAttributeNS(TOOLS_NS, 'node') == 'remove') return
            if (seen.contains(key)) {
                // same component declared by the app (or an earlier library): merge its children one level deep
                def mine = kids(appApp).find { it.tagName == n.tagName && fullName(it.getAttributeNS(ANDROID_NS, 'name'), appPkg) == fullName(n.getAttributeNS(ANDROID_NS, 'name'), lib.pkg) }
                if (mine == null) return
                def have = kids(mine).collect { it.tagName + ':' + it.getAttributeNS(ANDROID_NS, 'name') } as Set
                kids(n).each { c ->
                    def ck = c.tagName + ':' + c.getAttributeNS(ANDROID_NS, 'name')
                    if (have.contains(ck)) return
                    have << ck
                    def imp = doc.importNode(c, true); fixAttrs(imp, lib.pkg); mine.appendChild(imp)
                }
                return
            }
            seen << key
            def c = doc.importNode(n, true)
            fixAttrs(c, lib.pkg)
            appApp.appendChild(c)
        }
    }
}
// drop the app's own tools:node="remove" children (they only served to block the libraries' ones)
def dropRemoved
dropRemoved = { node -> kids(node).each { c -> if (c.getAttributeNS(TOOLS_NS, 'node') == 'remove') node.removeChild(c) else dropRemoved(c) } }
dropRemoved(root)
fixAttrs(root, appPkg)
def mergedManifest = new File(androidDir, 'AndroidManifest.xml')
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, 'yes')
mergedManifest.withOutputStream { os -> tf.transform(new DOMSource(doc), new StreamResult(os)) }

// ---------- 3. aapt2: compiled resources (resources.ap_) + R classes ----------
// aapt2 (Debian, Android 10) links against the Debian framework-res.apk (API 29). Framework attributes newer
// than API 29 that the libraries use (e.g. android:lStar) are put into a small supplement package built with
// `aapt package -x` at their real ids, read from android.R$attr in the android-all jar (API 35).
def run = { List c ->
    def proc = c.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) throw new IllegalStateException("${c[0]} failed (${proc.exitValue()}):\n${err}\n${out}\ncommand: ${c.join(' ')}")
    out.toString()
}
def hasFiles = { File d -> d.isDirectory() && d.listFiles().any { it.isDirectory() && it.list().length > 0 } }
def flatDir = new File(androidDir, 'flat'); flatDir.mkdirs()
def resLibs = libs.findAll { hasFiles(new File(it.dir, 'res')) }
def compiled = []   // overlay order: lowest priority first
resLibs.reverse().each { lib ->
    def out = new File(flatDir, lib.dir.name + '.zip')
    if (!out.exists() || out.lastModified() < new File(lib.dir, '.unpacked').lastModified()) {
        run([aapt2, 'compile', '--dir', new File(lib.dir, 'res').path, '-o', out.path])
    }
    compiled << out
}
if (hasFiles(appRes)) {
    def out = new File(flatDir, 'app.zip')
    out.delete()
    run([aapt2, 'compile', '--dir', appRes.path, '-o', out.path])
    compiled << out
}
// framework attributes used by the resources but missing from framework-res.apk
def fwAttrsFile = new File(androidDir, 'framework-attrs.txt')
if (!fwAttrsFile.exists() || fwAttrsFile.lastModified() < frameworkRes.lastModified()) {
    def names = new TreeSet()
    (run([aapt, 'dump', 'resources', frameworkRes.path]) =~ /android:attr\/([A-Za-z0-9_]+)/).each { names << it[1] }
    fwAttrsFile.text = names.join('\n')
}
def fwAttrs = fwAttrsFile.readLines() as Set
def used = new TreeSet()
(resLibs.collect { new File(it.dir, 'res') } + (appRes.isDirectory() ? [appRes] : [])).each { d ->
    d.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /(?:name="android:|\sandroid:|\?android:attr\/|\?android:)([A-Za-z][A-Za-z0-9_]*)(?=["\s=\/])/).each { used << it[1] }
    }
}
def missing = used.findAll { !fwAttrs.contains(it) }
def includes = ['-I', frameworkRes.path]
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
def rAttr = null
if (missing && androidAll != null) {
    rAttr = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
    missing = missing.findAll { n -> try { rAttr.getField(n); true } catch (NoSuchFieldException e) { false } }   // framework attributes only
}
if (missing) {
    if (rAttr == null) throw new IllegalStateException("framework attributes ${missing} need org.robolectric:android-all (provided) for their ids")
    def known = [lStar: 'float']
    def supp = new File(androidDir, 'framework-supplement')
    supp.deleteDir(); new File(supp, 'res/values').mkdirs()
    new File(supp, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    def xml = new StringBuilder('<resources>\n')
    missing.each { n ->
        def id = rAttr.getField(n).getInt(null)
        xml << "  <attr name=\"${n}\" format=\"${known[n] ?: 'reference|string|color|dimension|boolean|integer|float|fraction'}\"/>\n"
        xml << "  <public type=\"attr\" name=\"${n}\" id=\"0x${Integer.toHexString(id)}\"/>\n"
    }
    xml << '</resources>\n'
    new File(supp, 'res/values/attrs.xml').text = xml.toString()
    def suppApk = new File(androidDir, 'framework-supplement.apk')
    run([aapt, 'package', '-f', '-x', '-M', new File(supp, 'AndroidManifest.xml').path, '-S', new File(supp, 'res').path, '-F', suppApk.path])
    includes += ['-I', suppApk.path]
    log.info("android: framework attributes newer than ${frameworkRes.name} taken from android-all: ${missing}")
}
def apFile = new File(androidDir, 'resources.ap_')
def symbols = new File(androidDir, 'R.txt')
def link = [aapt2, 'link', '-o', apFile.path, '--manifest', mergedManifest.path, '--auto-add-overlay',
            '--min-sdk-version', minSdk, '--target-sdk-version', targetSdk, '--output-text-symbols', symbols.path] + includes
// assets: the app's, then each library's (e.g. richeditor-android's editor.html)
def assetDirs = ([appAssets] + libs.collect { new File(it.dir, 'assets') }).findAll { it.isDirectory() && it.list().length > 0 }
assetDirs.each { link += ['-A', it.path] }
compiled.each { link += ['-R', it.path] }
run(link)

// R classes: the app's R holds every symbol; each library package gets the symbols its own R.txt lists,
// with the final ids of this link (as the Android Gradle plugin does).
def parseSymbols = { File f ->
    def m = new LinkedHashMap()   // "type name" -> [javaType, type, name, value]
    f.eachLine { line ->
        def t = line.trim()
        if (!t) return
        def mm = t =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (mm.matches()) m[mm[0][2] + ' ' + mm[0][3]] = [mm[0][1], mm[0][2], mm[0][3], mm[0][4]]
    }
    m
}
def finalSyms = parseSymbols(symbols)
def writeR = { File dir, String pkg, Collection entries ->
    def byType = new TreeMap()
    entries.each { e -> byType.computeIfAbsent(e[1]) { [] } << e }
    def sb = new StringBuilder("/* generated by build/android.groovy from aapt2 R.txt */\npackage ${pkg};\n\npublic final class R {\n")
    byType.each { type, list ->
        sb << "  public static final class ${type} {\n"
        list.each { e ->
            if (e[0] == 'int[]') sb << "    public static final int[] ${e[2]} = ${e[3]};\n"
            else sb << "    public static final int ${e[2]} = ${e[3]};\n"
        }
        sb << '  }\n'
    }
    sb << '}\n'
    def out = new File(dir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = sb.toString()
}
def genMain = new File(target, 'generated-sources/android-r')
def genTest = new File(target, 'generated-test-sources/android-r')
[genMain, genTest].each { it.deleteDir(); it.mkdirs() }
writeR(genMain, appPkg, finalSyms.values())
def extraPkgs = p.getProperty('android.extra.packages', '').split(',').collect { it.trim() }.findAll { it }
extraPkgs.each { writeR(genMain, it, finalSyms.values()) }
// one R class per library package (two AARs may share a package: their R.txt symbols are united)
def mainPkgs = libs.findAll { it.scope != 'test' }.collect { it.pkg } as Set
def wantedByPkg = new LinkedHashMap()
libs.each { lib ->
    def rtxt = new File(lib.dir, 'R.txt')
    if (!lib.pkg || lib.pkg == appPkg || !rtxt.exists() || rtxt.length() == 0) return
    wantedByPkg.computeIfAbsent(lib.pkg) { new LinkedHashSet() }.addAll(parseSymbols(rtxt).keySet())
}
wantedByPkg.each { pkg, wanted ->
    def entries = wanted.collect { finalSyms[it] }.findAll { it != null }   // old AARs list symbols of their dependencies too
    writeR(mainPkgs.contains(pkg) ? genMain : genTest, pkg, entries)
}
def done = [appPkg] + extraPkgs + wantedByPkg.keySet()
project.addCompileSourceRoot(genMain.path)
project.addTestCompileSourceRoot(genTest.path)

// ---------- 4. Robolectric test config ----------
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', mergedManifest.path)
props.setProperty('android_resource_apk', apFile.path)
props.setProperty('android_custom_package', appPkg)
if (appAssets.isDirectory()) props.setProperty('android_merged_assets', appAssets.path)
cfg.withWriter { w -> props.store(w, 'written by build/android.groovy') }
log.info("android: R classes for ${done.size()} packages; ${apFile.path}; ${cfg.path}")
