// Android build steps that Maven has no plugin for, run by gmavenplus at `initialize`:
//  1. each AAR dependency is unpacked under target/aar/ and its classes.jar stands in for the
//     AAR on the compile, test and run class paths;
//  2. Debian's aapt builds the resource table (target/app.ap_) from src/main/res and the AARs'
//     res folders, and the R classes of the libraries (target/generated-sources/aapt). The app's
//     own R is the checked-in src/main/java/com/example/R.java; res/values/public.xml keeps its ids.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, "aar")
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def f = new File(dir, e.name)
            f.parentFile.mkdirs()
            f.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        // aapt v1 does not know the short <id name=".."/> form that some AARs use.
        if (new File(dir, "res").isDirectory()) new File(dir, "res").eachFileRecurse { f ->
            if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
                def text = f.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                if (fixed != text) f.text = fixed
            }
        }
    }
    def jar = new File(dir, "classes.jar")
    if (jar.exists()) {
        def handler = new DefaultArtifactHandler("aar")
        handler.addedToClasspath = true
        handler.language = "java"
        a.artifactHandler = handler
        a.file = jar
    }
    def res = new File(dir, "res")
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    }
}

def run(List cmd) {
    def p = cmd.execute()
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n$out")
}

// Attributes newer than Debian's framework-res (API 29) that library and app resources use,
// in a tiny "android" package with their real ids.
def newer = new File(target, "framework-newer")
def newerApk = new File(target, "framework-newer.apk")
if (!newerApk.exists()) {
    new File(newer, "res/values").mkdirs()
    new File(newer, "AndroidManifest.xml").text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(newer, "res/values/attrs.xml").text = '''<resources>
    <attr name="lStar" format="float"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
'''
    run(["aapt", "package", "-f", "-x", "-M", "${newer}/AndroidManifest.xml", "-S", "${newer}/res", "-F", "${newerApk}"])
}

def gen = new File(target, "generated-sources/aapt")
gen.mkdirs()
def base = project.basedir
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "${base}/src/main/AndroidManifest.xml", "-S", "${base}/src/main/res"]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["-I", project.properties["framework.res"], "-I", newerApk.path,
        "--custom-package", "com.example", "--extra-packages", packages.unique().join(":"),
        "-J", gen.path, "-F", "${target}/app.ap_"]
run(cmd)
new File(gen, "com/example/R.java").delete()
project.addCompileSourceRoot(gen.path)
