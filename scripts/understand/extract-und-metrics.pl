# Writes the line metrics of the files of an Understand database as CSV: a header, then one row
# per file: kind, file name (relative to the project root, '/' separated), lines of code.
# Usage: uperl extract-und-metrics.pl -db <udb> -outputFile <csv>
use strict;
use warnings;
use Understand;

my ($dbPath, $outputFile);
while (@ARGV) {
    my $arg = shift @ARGV;
    if ($arg eq '-db') { $dbPath = shift @ARGV; }
    elsif ($arg eq '-outputFile') { $outputFile = shift @ARGV; }
}
die "Usage: uperl extract-und-metrics.pl -db <udb> -outputFile <csv>\n"
    unless defined $dbPath && defined $outputFile;

my ($db, $status) = Understand::open($dbPath);
die "Error opening database '$dbPath': $status\n" if $status;

open(my $out, '>:raw', $outputFile) or die "Cannot write '$outputFile': $!\n";
print $out "Kind,File,CountLineCode\n";
for my $file (sort { $a->relname() cmp $b->relname() } $db->ents("file ~unknown ~unresolved")) {
    my $name = $file->relname() =~ s{\\}{/}gr;
    print $out join(',', map { '"' . s/"/""/gr . '"' } $file->kindname(), $name,
        $file->metric("CountLineCode") // 0), "\n";
}
close($out) or die "Cannot write '$outputFile': $!\n";
$db->close();
