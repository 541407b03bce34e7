#!/usr/bin/env bash
# Self-test of the stand-in server with curl (run from the repository root): starts it on a free
# state folder with test doubles of the two program decoders (strip a 2-char frame / reverse),
# calls every endpoint the way ServerApi posts it, prints each reply, then stops it.
set -u
PORT=${1:-18765}; T=$(mktemp -d)
mkdir -p $T/src/app/layout $T/src/app/text
echo 'package app.layout; public class MathNode { public static String decodeSimple(String s) { return s.length() < 2 ? "" : s.substring(2); } }' > $T/src/app/layout/MathNode.java
echo 'package app.text; public class StringUtils { public static String decodeNibbles(String s) { return new StringBuilder(s).reverse().toString(); } }' > $T/src/app/text/StringUtils.java
javac -d $T/classes $T/src/app/layout/MathNode.java $T/src/app/text/StringUtils.java
java -cp $T/classes stubs/server/StubServer.java $PORT $T/data > $T/log 2>&1 & SP=$!
trap 'kill $SP; rm -rf $T' EXIT
sleep 4
B=http://localhost:$PORT
P=$B/php/
c() { printf '%-32s ' "$1"; shift; curl -s -m 5 "$@"; echo; }
e() { echo "1x$1"; }                       # test double of encodeSimple
u() { echo "1x$(echo -n "$1" | rev)"; }    # test double of encodeSimple(encodeNibbles())
c info         -X POST $B/some_siteinfo.php -d "ip=x"
c alerte       -X POST ${P}alerte_V1.php -d "lang=fr&ip=x"
c login-ok     -X POST ${P}loginX_V3.php --data-urlencode "_username=$(u alice)" --data-urlencode "_password=$(u alice-pw)" -d "appli=x&ip=x"
c login-bad    -X POST ${P}loginX_V3.php --data-urlencode "_username=$(u alice)" --data-urlencode "_password=$(u wrong)" -d "appli=x&ip=x"
c mkdir        -X POST ${P}mkdir_V1.php --data-urlencode "chemin=$(e ../alice/cours/)"
c mkdir-again  -X POST ${P}mkdir_V1.php --data-urlencode "chemin=$(e ../alice/cours/)"
c dirExists    -X POST ${P}directoryExists_V1.php --data-urlencode "chemin=$(e ../alice/cours/)"
c writeFile    -X POST ${P}writeFile_V1.php --data-urlencode "chemin=$(e ../alice/cours/)" --data-urlencode "fichier=$(e doc1.eplw)" --data-urlencode "contenu=<eplw>x+1</eplw>"
c writeConfig  -X POST ${P}writeFile_V1.php --data-urlencode "chemin=$(e ../alice/)" --data-urlencode "fichier=$(e _cfg)" --data-urlencode "contenu=|type=public|"
c fileExists   -X POST ${P}fileExists_V1.php --data-urlencode "chemin=$(e ../alice/cours/doc1.eplw)"
c list-root    -X POST ${P}listFilesAndDir_V1.php --data-urlencode "chemin=$(e ../alice/)"
c list-cours   -X POST ${P}listFilesAndDir_V1.php --data-urlencode "chemin=$(e ../alice/cours/)"
c setMeta      -X POST ${P}setMeta_V2.php --data-urlencode "chemin=$(e alice/cours/)" -d "fichier=doc1.eplw&taille=&titre=Fractions&appli=writer&statut=1&arg=ARG1"
c getMeta      -X POST ${P}getMeta_V1.php --data-urlencode "chemin=$(e alice/cours/)" -d "fichier=doc1.eplw"
c getFileInfo  -X POST ${P}getFileInfo_V2.php --data-urlencode "chemin=$(e alice/cours/)" -d "fichier=doc1.eplw"
c getFileInfo-dir -X POST ${P}getFileInfo_V2.php --data-urlencode "chemin=$(e alice/)" -d "fichier=cours/"
c getFileInfo-none -X POST ${P}getFileInfo_V2.php --data-urlencode "chemin=$(e alice/)" -d "fichier=nope.eplw"
c readByUrl    $B/site/alice/cours/doc1.eplw
c fileCount    -X POST ${P}fileCount_V1.php --data-urlencode "chemin=$(e ../alice/)"
c dirSize      -X POST ${P}directorySize_V1.php --data-urlencode "chemin=$(e alice)"
c sessionNum   -X POST ${P}get_session_number_V1.php --data-urlencode "chemin=$(e alice/cours/)" --data-urlencode "fichier=$(e doc1.eplw)" -d "userId=bob"
c sessionNum2  -X POST ${P}get_session_number_V1.php --data-urlencode "chemin=$(e alice/cours/)" --data-urlencode "fichier=$(e doc1.eplw)" -d "userId=bob"
c lastRecept   -X POST ${P}updateLastReception_V1.php --data-urlencode "userId=$(u bob)" --data-urlencode "conId=$(u c42)" -d "date=2024-01-01"
c isLogin-bob  -X POST ${P}isLogin_V1.php --data-urlencode "_username=$(u bob)"
c isLogin-zed  -X POST ${P}isLogin_V1.php --data-urlencode "_username=$(u zed)"
c addUser      -X POST ${P}addWorkspaceUser_V1.php --data-urlencode "chemin=$(e alice)" --data-urlencode "_username=$(u bob)" -d "role=w"
c users        -X POST ${P}getWorkspaceUsers_V1.php --data-urlencode "chemin=$(e alice)"
c login-bob    -X POST ${P}loginX_V3.php --data-urlencode "_username=$(u bob)" --data-urlencode "_password=$(u bob-pw)" -d "appli=x"
c delUser      -X POST ${P}delWorkspaceUser_V1.php --data-urlencode "chemin=$(e alice)" --data-urlencode "_username=$(u bob)"
c delUser-again -X POST ${P}delWorkspaceUser_V1.php --data-urlencode "chemin=$(e alice)" --data-urlencode "_username=$(u bob)"
c setAttrs     -X POST ${P}workspaceAttributes_V1.php --data-urlencode "chemin=$(e alice)" -d "titre=Maths+5e&published=1&domaine=maths&langue=fr"
c getAttrs     -X POST ${P}getWorkspaceAttributes_V1.php --data-urlencode "chemin=$(e alice)"
c wsInfo       -X POST ${P}workspaceInfo_V1.php --data-urlencode "chemin=$(e alice)"
c ownerInfo    -X POST ${P}ownerInfo_V1.php -d "id=alice"
c majUser      -X POST ${P}maj_user_V1.php --data-urlencode "_username=$(u alice)" -d "lastname=Martin&firstname=Alice&description=prof+de+maths"
c majPass      -X POST ${P}maj_pass_V1.php --data-urlencode "_username=$(u alice)" --data-urlencode "_password=$(u new-pw)"
c login-newpw  -X POST ${P}loginX_V3.php --data-urlencode "_username=$(u alice)" --data-urlencode "_password=$(u new-pw)"
c login-oldpw  -X POST ${P}loginX_V3.php --data-urlencode "_username=$(u alice)" --data-urlencode "_password=$(u alice-pw)"
c writeImage   -X POST ${P}writeImage_V1.php --data-urlencode "chemin=$(e alice/cours/)" --data-urlencode "repertoireimage=$(e images)" -d "fichier=f1.png" --data-urlencode "contenu=$(printf 'PNGDATA' | base64)"
c deleteMeta   -X POST ${P}deleteMeta_V1.php --data-urlencode "chemin=$(e alice/cours/)" -d "fichier=doc1.eplw"
c getMeta-after -X POST ${P}getMeta_V1.php --data-urlencode "chemin=$(e alice/cours/)" -d "fichier=doc1.eplw"
c deleteMetaDir -X POST ${P}deleteMetaDir_V1.php --data-urlencode "chemin=$(e alice/cours/)"
c deleteFile   -X POST ${P}deleteFile_V1.php --data-urlencode "chemin=$(e ../alice/cours/doc1.eplw)"
c deleteDir    -X POST ${P}deleteDir_V1.php --data-urlencode "chemin=$(e ../alice/cours/)"
c list-after   -X POST ${P}listFilesAndDir_V1.php --data-urlencode "chemin=$(e ../alice/)"
c escape-try   -X POST ${P}deleteDir_V1.php --data-urlencode "chemin=$(e ../alice/../../)"
c mail         -X POST $B/prog/mailer_V1.php --data-urlencode "codeapp=$(e ABCDEFGHIJ)" -d "destinataire=bob@example.org&sujet=Test&message_t=hello&message_h=<p>hello</p>&expediteur=alice@example.org&cc=&bcc=&frontiere=b1&auteur=Alice"
c depot        -X POST $B/prog/writeImageDepot.php --data-urlencode "num1=$(e 12)" --data-urlencode "num2=$(e 34)" --data-urlencode "contenu=$(printf 'PNGDATA' | base64)"
c ping         -X POST $B/prog/x_connexion.php -d "version=1&appli=x"
c mailReponse  -X POST $B/IoWriter/mailler/mailReponse.php -d "doc_id=7"
c version      $B/download/info/DerniereVersion.txt
c langList     $B/download/2.7/lang/langues.txt
ls $T/data/mail
